/*
 * Registers Skybox under Content for polymorphic kotlinx.serialization, so Skybox values can be
 * serialized through Content-typed references.
 */
package io.landedor.graphics.voxels

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.voxels.components.Skybox
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

public class SkyboxGeneratedSerializersModule : ContentSerializersModule {
    /**
     * The getter builds a new SerializersModule each time it is read.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Skybox::class, Skybox.serializer())
            }
        }
}
