/*
 * Registers Transform as a polymorphic subclass of Content through its generated serializer, so
 * Content-typed values holding a Transform encode and decode.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.components.Transform
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class TransformGeneratedSerializersModule : ContentSerializersModule {
    /**
     * Each read builds a new module.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Transform::class, Transform.serializer())
            }
        }
}
