package io.landedor.core.contents.scene

import io.landedor.core.contents.Content

/**
 * Wraps any Content, not only components, in a new Node.
 */
fun Content.node(): Node = Node(this)

inline fun <reified T: Component> Node.componentOrNull(): T? = components
    .filterIsInstance<T>()
    .firstOrNull()
