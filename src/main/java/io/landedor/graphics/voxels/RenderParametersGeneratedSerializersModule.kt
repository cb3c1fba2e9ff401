/*
 * Registers RenderParameters as a polymorphic subclass of Content, so kotlinx.serialization can
 * encode and decode it wherever a Content is expected.
 */
package io.landedor.graphics.voxels

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.voxels.components.RenderParameters
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

public class RenderParametersGeneratedSerializersModule : ContentSerializersModule {
    /**
     * The getter builds a new module each time the property is read.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(RenderParameters::class, RenderParameters.serializer())
            }
        }
}
