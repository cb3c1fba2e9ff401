/*
 * Registers EngineContent as a polymorphic subclass of Content, so a Content-typed value holding
 * one can be encoded and decoded.
 */
package io.landedor.features.content

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

class EngineContentGeneratedSerializersModule : ContentSerializersModule {
    /**
     * Each read builds a new module.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(io.landedor.features.content.EngineContent::class)
            }
        }
}
