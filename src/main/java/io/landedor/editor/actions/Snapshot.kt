/*
 * Holds the serialized undo and redo states of one content object, found by id, and writes them
 * back onto the loaded object. The undo state comes from the constructor. The redo state is
 * captured later by snapshotRedo, which must run before restoreRedo.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.Content
import io.landedor.core.contents.restore
import io.landedor.core.contents.snapshot
import io.landedor.core.services.globalService
import io.landedor.core.textEncoder
import kotlinx.serialization.PolymorphicSerializer

class Snapshot(
    private val id: String,
    private var undoSnapshot: String
) {

    private var redoSnapshot: String? = null

    private val content = globalService<Content>()

    fun snapshotRedo() {
        // Only the first capture is kept, so repeated undos of the same frame reuse that redo
        // state.
        if (redoSnapshot != null) return
        val target = content.loadById<Content>(id)
        redoSnapshot = target.snapshot()
    }

    fun restoreUndo() {
        val target = content.loadById<Content>(id)
        val decodedSnapshot = textEncoder().decodeFromString(PolymorphicSerializer(Content::class), undoSnapshot)
        target.restore(decodedSnapshot)
        target.onRestore()
    }

    fun restoreRedo() {
        val target = content.loadById<Content>(id)
        val decodedSnapshot = textEncoder().decodeFromString(PolymorphicSerializer(Content::class), redoSnapshot!!)
        target.restore(decodedSnapshot)
        target.onRestore()
    }

}
