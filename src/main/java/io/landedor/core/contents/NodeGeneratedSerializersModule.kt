/*
 * Registers Node as a polymorphic subclass of Content, so that a value typed as Content can be
 * encoded and decoded when it is a Node.
 */
package io.landedor.core.contents

import io.landedor.core.contents.scene.Node
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

public class NodeGeneratedSerializersModule : ContentSerializersModule  {
    /**
     * The getter builds a new module on each read.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic (Content::class){
                subclass (Node::class, Node.serializer())
            }
        }
}
