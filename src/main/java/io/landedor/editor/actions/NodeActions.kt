/*
 * Wraps adding and removing a component on a Node so that each change is first recorded on the
 * undo stack, capturing the node before it changes.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.Node
import kotlin.reflect.KClass

class NodeActions(
    private val undoStack: UndoStack,
) {
    fun <T : Component> addComponent(node: Node, klass: KClass<T>) {
        undoStack.record(node, "Add component ${klass.simpleName}")
        node.addComponent(klass)
    }

    fun removeComponent(node: Node, component: Component) {
        undoStack.record(node, "Remove component: ${component.name}")
        node.removeComponent(component)
    }
}
