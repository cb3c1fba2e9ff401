/*
 * Holds a sky's gradient, sunlight and ambient lighting settings as a serializable scene component
 * that forwards its Content members to the wrapped content. getStruct packs these values, plus a
 * sun direction taken from a Transform, into a new SkyboxStruct on each call.
 */
package io.landedor.graphics.voxels.components

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Component
import io.landedor.graphics.components.Transform
import kotlinx.serialization.Serializable

@Serializable
class Skybox(
    private val content: Content
) : Component, Content by content {
    var topColor: Float3 = Float3(0.8f, 0.8f, 1f)
    var bottomColor: Float3 = Float3(0.15f, 0.15f, 0.35f)
    var skyEmission: Float = 0.2f
    var sunlightColor: Float3 = Float3(1f, 1f, 0.9f)
    var sunlightEmission: Float = 0.2f
    var sunlightSharpness: Float = 16f
    var ambientColor: Float3 = Float3(0f, 0f, 0f)
    var ambientEmission: Float = 0f

    fun getStruct(transform: Transform): SkyboxStruct {
        // Sunlight points along the transform's local down axis in world space
        val sunlightDirection = transform.worldMatrix * Float4(0f, -1f, 0f, 0f)
        // Arguments are positional, so their order must match SkyboxStruct's constructor.
        return SkyboxStruct(
            topColor,
            bottomColor,
            skyEmission,
            sunlightColor,
            sunlightEmission,
            sunlightSharpness,
            Float3(sunlightDirection.x, sunlightDirection.y, sunlightDirection.z),
            ambientColor,
            ambientEmission
        )
    }
}
