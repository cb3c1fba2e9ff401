package io.landedor.editor

import imgui.ImGui
import imgui.flag.ImGuiMouseButton
import imgui.flag.ImGuiTreeNodeFlags
import io.landedor.core.macos
import io.landedor.editor.tabs.scene.state.Hovering

/**
 * The elements selected in a tab, in the order they were selected. Every element drawn in a frame
 * is marked; clearUnmarked then drops the selected ones that were not drawn, such as deleted nodes.
 */
class Selection<T> {
    private val selected = mutableListOf<T>()
    private val marked = mutableSetOf<T>()

    fun get(): List<T> = selected.toList()

    fun isEmpty() = selected.isEmpty()

    fun isSelected(element: T) = element in selected

    fun select(element: T) {
        selected.clear()
        selected.add(element)
    }

    fun toggle(element: T) {
        if (!selected.remove(element)) selected.add(element)
    }

    fun mark(element: T) {
        marked.add(element)
    }

    fun clear() {
        selected.clear()
    }

    fun clearUnmarked() {
        selected.retainAll(marked)
        marked.clear()
    }
}

/**
 * Call right after the element's item is drawn. A click selects only the element, a click with
 * Mod adds or removes it; a click on the arrow that opens the item leaves the selection alone.
 */
fun <T> processSelection(element: T, selection: Selection<T>) {
    selection.mark(element)
    if (!ImGui.isItemClicked(ImGuiMouseButton.Left) || ImGui.isItemToggledOpen()) return
    val io = ImGui.getIO()
    val modifier = macos { io.keySuper } ?: io.keyCtrl
    // A plain click on an element already selected keeps the selection, so it can be dragged.
    when {
        modifier -> selection.toggle(element)
        !selection.isSelected(element) -> selection.select(element)
    }
}

/**
 * The hovered element alone when it is not selected, otherwise the whole selection.
 */
fun <T> chooseTargets(selection: Selection<T>, hovering: Hovering<T>): List<T> {
    val hovered = hovering.current
    return if (hovered != null && !selection.isSelected(hovered)) listOf(hovered) else selection.get()
}

fun <T> listElementsFlagsFor(hasChildren: Boolean, element: T, selection: Selection<T>): Int {
    var flags = ImGuiTreeNodeFlags.OpenOnArrow or ImGuiTreeNodeFlags.OpenOnDoubleClick or ImGuiTreeNodeFlags.SpanAvailWidth
    if (!hasChildren) flags = flags or ImGuiTreeNodeFlags.Leaf
    if (selection.isSelected(element)) flags = flags or ImGuiTreeNodeFlags.Selected
    return flags
}
