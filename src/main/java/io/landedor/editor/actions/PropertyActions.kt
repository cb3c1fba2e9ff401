/*
 * Applies property-panel edits to content, recording an undo step and saving. valueField and
 * listField run the gui callback, and only when it reports a change do they consult DragState:
 * undo is recorded when a commit starts and the content is saved when it ends, so a continuous
 * drag can yield one undo entry and one save rather than one per frame. The list and attachment
 * actions record, change and save in a single call.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.save
import io.landedor.editor.tabs.properties.DragState

class PropertyActions(
    private val undoStack: UndoStack,
    private val dragState: DragState,
) {
    /**
     * gui returns the edited value paired with whether it changed; update applies that value to
     * the content.
     */
    fun <T> valueField(content: Content, name: String, gui: () -> Pair<T, Boolean>, update: (T) -> Unit) {
        val (newValue, isChanged) = gui()
        if (isChanged) {
            if (dragState.shouldCommitStateStart())
                undoStack.record(content, "Set ${content.name}.$name")
            update(newValue)
            if (dragState.shouldCommitStateEnd())
                content.save()
        }
    }

    fun <T> listField(content: Content, name: String, index: Int, gui: () -> Pair<T, Boolean>, update: (T) -> Unit) {
        val (newValue, isChanged) = gui()
        if (isChanged) {
            if (dragState.shouldCommitStateStart())
                undoStack.record(content, "Set element ${content.name}.$name[$index]")
            update(newValue)
            if (dragState.shouldCommitStateEnd())
                content.save()
        }
    }

    /**
     * reInsert throws for an index outside the list, leaving the list unchanged and skipping the
     * save.
     */
    fun listReInsert(content: Content, name: String, list: MutableList<*>, from: Int, to: Int) {
        undoStack.record(content, "Move element ${content.name}.$name[$from] to [$to]")
        list.reInsert(from, to)
        content.save()
    }

    fun listRemoveElement(content: Content, name: String, list: MutableList<*>, index: Int) {
        undoStack.record(content, "Remove element at ${content.name}.$name[$index]")
        // removeAt throws for an out-of-range index, after the undo step has already been
        // recorded.
        list.removeAt(index)
        content.save()
    }

    fun clearAttachment(content: Content, name: String, attachment: MutableContentAttachment<Content>) {
        undoStack.record(content, "Clear attachment $name")
        attachment.clear()
        content.save()
    }

    fun setAttachment(
        content: Content,
        name: String,
        attachment: MutableContentAttachment<Content>,
        toAttach: Content,
    ) {
        undoStack.record(content, "Set attachment $name to ${content.name}")
        attachment.set(toAttach)
        content.save()
    }
}

// Moves the element at `from` so that it ends up right after the element originally at `to`.
private fun <T> MutableList<T>.reInsert(from: Int, to: Int) {
    if (from in indices && to in indices) {
        val element = removeAt(from)
        // Moving forward, the removal already shifts the target down one place, and a drop on its
        // own place puts it back. Example: [a,b,c,d] from 0 to 2 gives [b,c,a,d]; from 3 to 1
        // gives [a,b,d,c].
        val newTo = if (from <= to) to else to + 1
        add(newTo, element)
        return
    }
    throw IndexOutOfBoundsException("Index from or to is out of bounds.")
}
