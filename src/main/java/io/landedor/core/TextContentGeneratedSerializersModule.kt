/*
 * Registers TextContent under polymorphic Content with its generated serializer. The getter builds
 * a fresh SerializersModule each time module is read.
 */
package io.landedor.core

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.TextContent
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class TextContentGeneratedSerializersModule : ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(TextContent::class, TextContent.serializer())
            }
        }
}
