/*
 * Registers Renderer as a polymorphic subclass of Content, so kotlinx.serialization can handle a
 * Renderer wherever Content is declared.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.components.Renderer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class RendererGeneratedSerializersModule : ContentSerializersModule {
    /**
     * The getter builds a fresh module on every access.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(
                    Renderer::class,
                    Renderer.serializer()
                )
            }
        }
}
