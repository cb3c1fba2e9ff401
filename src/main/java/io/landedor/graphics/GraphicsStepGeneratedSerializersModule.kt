/*
 * Registers RenderingShaders as a polymorphic subclass of Content, so that serialized Content
 * values can be encoded and decoded as that type.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.pipeline.RenderingShaders
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Generated [ContentSerializersModule] serializing [Content]s defined in this step.
 */
public class GraphicsStepGeneratedSerializersModule : ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(RenderingShaders::class, RenderingShaders.serializer())
            }
        }
}
