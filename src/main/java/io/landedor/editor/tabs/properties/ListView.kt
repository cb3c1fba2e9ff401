/*
 * Draws an indented, collapsible editor for one named list property. Each call runs top, then
 * title, then the rows (only while the header is open), then bottom, so the indent added by title
 * is always undone. Mutable lists give each row a drag handle and a remove button and end with an
 * add button. Reordering, removal and row edits go through PropertyActions.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui.beginDragDropSource
import imgui.ImGui.button
import imgui.ImGui.collapsingHeader
import imgui.ImGui.endDragDropSource
import imgui.ImGui.indent
import imgui.ImGui.invisibleButton
import imgui.ImGui.popStyleColor
import imgui.ImGui.pushStyleColor
import imgui.ImGui.sameLine
import imgui.ImGui.setDragDropPayload
import imgui.ImGui.spacing
import imgui.ImGui.text
import imgui.ImGui.unindent
import imgui.flag.ImGuiCol
import io.landedor.core.contents.Content
import io.landedor.editor.actions.PropertyActions
import io.landedor.ui.drop
import io.landedor.ui.tag

class ListView(
    private val propertyActions: PropertyActions,
) {

    fun <T> showImmutable(name: String, list: List<T>, gui: (Int, T) -> Unit) {
        top()
        if (title(name, list)) list.forEachIndexed(gui)
        bottom()
    }

    fun <T> showMutable(content: Content, name: String, list: MutableList<T>, newElement: () ->  T, gui: (T, Int) -> Pair<T, Boolean>, update: (T, Int) -> Unit) {
        top()
        if (title(name, list)) {
            // Iterates a copy, so a removal or reorder triggered by a button in this frame changes
            // the real list without disturbing the loop.
            list.toList().forEachIndexed { index, element ->
                dragElementButton(content, name, index, list)
                removeElementButton(content, name, index, list)
                propertyActions.listField(content, name, index, { gui(element, index) }, { update(it, index) })
            }
            addElementButton(content, name, list, newElement)
        }
        bottom()
    }

    private fun top() {
        spacing()
        spacing()
    }

    private fun title(name: String, list: List<*>): Boolean {
        indent(indentation)
        // The element count is drawn whether or not the header is open, so a three-element list
        // always shows "3 elements".
        return (collapsingHeader(name)).also {
            text("${list.size} elements")
        }
    }

    private fun <T> dragElementButton(content: Content, name: String, index: Int, list: MutableList<T>) {
        sortDraggable(name, index)
        if (beginDragDropSource()) {
            setDragDropPayload(tag(Int::class.qualifiedName!!), listOf(index))
            endDragDropSource()
        }
        // The payload holds the dragged row's index. Dragging row 0 and dropping it on row 2 calls
        // listReInsert with 0 as the source and 2 as the target.
        drop { accept<Int> { payload -> payload.firstOrNull()?.also {
            propertyActions.listReInsert(content, name, list, it, index)
        } } }
        sameLine()
    }

    private fun <T> removeElementButton(content: Content, name: String, index: Int, list: MutableList<T>) {
        if (button("-##$name$index", BUTTON_SIZE, BUTTON_SIZE)) {
            propertyActions.listRemoveElement(content, name, list, index)
        }
        sameLine()
    }

    private fun <T> addElementButton(content: Content, name: String, list: MutableList<T>, newElement: () -> T) {
        // This blank square fills the drag-handle column so the + button lines up under the -
        // buttons of the rows.
        invisibleButton("padding##$name", BUTTON_SIZE, BUTTON_SIZE)
        sameLine()
        if (button("+##$name", BUTTON_SIZE, BUTTON_SIZE)) {
            list.add(newElement())
        }
    }

    private fun sortDraggable(name: String, index: Int) {
        // transparent button background
        pushStyleColor(ImGuiCol.Button, 0, 0, 0, 0)
        // The click result is ignored because this button only serves as the row's drag-source
        // handle.
        button("=##$name$index", BUTTON_SIZE, BUTTON_SIZE)
        popStyleColor()
    }

    private fun bottom() {
        unindent(indentation)
        spacing()
        spacing()
    }

    companion object {
        private const val BUTTON_SIZE = 18.0F
    }

}
