/*
 * Keeps a straight-line history of undo frames, with a cursor on the last applied frame. Recording
 * a new frame throws away any frames that could still be redone.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.Content

class UndoStack {

    private val stack = ArrayDeque<UndoFrame>()

    /**
     * A value of -1 means there is nothing to undo. With 3 frames and current 1, undo reverts
     * frame 1 and redo reapplies frame 2.
     */
    private var current = -1

    val undoAvailable get() = current >= 0

    val redoAvailable get() = current < stack.size - 1

    val peekUndoDescription get() = if (undoAvailable) stack[current].description else null

    val peekRedoDescription get() = if (redoAvailable) stack[current + 1].description else null

    fun undo() {
        if (undoAvailable) {
            // Captures the present state first so that redo can restore it later.
            stack[current].snapshotRedo()
            stack[current].restoreUndo()
            current--
        }
    }

    fun redo() {
        if (redoAvailable) {
            current++
            stack[current].restoreRedo()
        }
    }

    fun record(content: Content, description: String) {
        frame(description) {
            record(content)
        }
    }

    fun frame(description: String, action: UndoFrame.() -> Unit) {
        dropRedo()
        val frame = UndoFrame(description)
        action(frame)
        stack.add(frame)
        current++
    }

    // Discards all frames above the current position
    private fun dropRedo() {
        // With current 0 and 3 frames, this keeps only the first frame.
        val justUndos = stack.take(current + 1)
        stack.clear()
        stack.addAll(justUndos)
    }

}
