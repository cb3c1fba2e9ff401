/*
 * Groups the snapshots of one user action: undo restores them newest first, and redo restores them
 * in the order they were recorded.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.Content
import io.landedor.core.contents.snapshot

class UndoFrame(
    val description: String
) {
    private val snapshots = mutableListOf<Snapshot>()

    /**
     * Call this before changing the content, because its present state becomes the undo state.
     */
    fun record(content: Content) {
        snapshots.add(Snapshot(content.id, content.snapshot()))
    }

    fun restoreUndo() {
        snapshots.reversed().forEach { it.restoreUndo() }
    }

    fun restoreRedo() {
        snapshots.forEach { it.restoreRedo() }
    }

    fun snapshotRedo() {
        snapshots.forEach { it.snapshotRedo() }
    }
}
