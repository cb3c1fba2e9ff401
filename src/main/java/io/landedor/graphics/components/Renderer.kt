package io.landedor.graphics.components

import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Component
import io.landedor.graphics.Material
import io.landedor.graphics.geometry.Geometry
import io.landedor.graphics.geometry.cube
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Forwards all Content behaviour to the wrapped content; only the content itself is serialized.
@Serializable
class Renderer(private val content: Content): Component, Content by content {
    companion object {
        /**
         * Shared by all Renderers and never serialized.
         */
        var defaultMaterial: Material? = null
    }

    /**
     * Not serialized; a deserialized Renderer gets a fresh cube() geometry.
     */
    @Transient
    var geometry: Geometry = cube()
    /**
     * Not serialized, so null after deserialization.
     */
    @Transient
    var material: Material? = null
}
