/*
 * Holds nodes pending a move onto a target; a resolve call passes them to SceneActions and clears
 * the pending state.
 */
package io.landedor.editor.tabs.scene.state

import io.landedor.core.contents.scene.Node
import io.landedor.editor.actions.SceneActions

internal class MovingState(private val actions: SceneActions) {
    private var toMove: List<Node> = emptyList()
    private var target: Node? = null

    fun setNodes(toMove: List<Node>, target: Node) {
        this.toMove = toMove
        this.target = target
    }

    fun resolveMoveAsFirstChild() {
        // Throws unless setNodes ran since the last resolve, since each resolve nulls target.
        val target = target!!
        actions.attachAsFirstChildrenOf(toMove, target)
        this.toMove = emptyList()
        this.target = null
    }

    fun resolveMoveAsNextSibling() {
        val target = target!!
        actions.attachAsNextSiblingsOf(toMove, target)
        this.toMove = emptyList()
        this.target = null
    }
}
