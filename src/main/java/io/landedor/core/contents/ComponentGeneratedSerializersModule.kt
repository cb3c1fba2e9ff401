/*
 * Supplies a serializers module that registers Component as a polymorphic subtype of Content.
 */
package io.landedor.core.contents

import io.landedor.core.contents.scene.Component
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class ComponentGeneratedSerializersModule : ContentSerializersModule {
    /**
     * The getter builds a new module on every read.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                // Component values under Content resolve through Component's own polymorphic
                // serializer.
                subclass(Component::class, PolymorphicSerializer(Component::class))
            }
        }
}
