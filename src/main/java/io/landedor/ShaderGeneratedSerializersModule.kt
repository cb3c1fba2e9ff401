/*
 * Registers Shader as a polymorphic subclass of Content for kotlinx.serialization, so values typed
 * as Content can be serialized as Shader; the getter builds a new module on every access.
 */
package io.landedor

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.Shader

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class ShaderGeneratedSerializersModule : ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Shader::class, Shader.serializer())
            }
        }
}
