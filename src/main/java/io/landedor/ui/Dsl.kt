/*
 * Wraps ImGui begin/end pairs in helpers that take lambdas, and adds layout arithmetic and typed
 * drag-and-drop; each content lambda runs only while its scope is open.
 */
package io.landedor.ui

import imgui.ImGui
import imgui.ImVec2
import imgui.type.ImBoolean

fun window(name: String, state: WindowState, contents: () -> Unit): WindowState {
    val opened = ImBoolean(state.opened)
    var expanded = state.expanded
    if (state.opened) {
        // End follows begin even when begin returns false, such as when the window is collapsed,
        // so it sits outside the if; the result records whether contents were shown.
        if (ImGui.begin(name, opened).also { expanded = it }) {
            contents()
        }
        ImGui.end()
    }
    // ImGui clears opened when the close button is clicked, so the returned state hides the window
    // on the next frame.
    return WindowState(opened.get(), expanded)
}

fun windowPopup(id: String, contents: () -> Unit) {
    if (ImGui.beginPopupContextWindow(id)) {
        contents()
        ImGui.endPopup()
    }
}

fun voidPopup(id: String, contents: () -> Unit) {
    if (ImGui.beginPopupContextVoid(id)) {
        contents()
        ImGui.endPopup()
    }
}

fun popup(id: String, contents: () -> Unit) {
    if (ImGui.beginPopup(id)) {
        contents()
        ImGui.endPopup()
    }
}

fun menuBar(items: () -> Unit) {
    if (ImGui.beginMainMenuBar()) {
        items()
        ImGui.endMainMenuBar()
    }
}

fun menu(name: String, items: () -> Unit) {
    if (ImGui.beginMenu(name)) {
        items()
        ImGui.endMenu()
    }
}

fun menuItem(
    label: String,
    shortcut: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    contents: () -> Unit,
) {
    if (ImGui.menuItem(label, shortcut, selected, enabled)) {
        contents()
    }
}

inline fun <reified T> drag(action: () -> List<T>) {
    if (ImGui.beginDragDropSource()) {
        // The payload tag is T's qualified name passed through tag, which Dropper.accept rebuilds
        // for the same T.
        ImGui.setDragDropPayload(tag(T::class.qualifiedName!!), action())
        ImGui.endDragDropSource()
    }
}

fun drop(accepter: Dropper.() -> Unit) {
    if (ImGui.beginDragDropTarget()) {
        accepter(Dropper())
        ImGui.endDragDropTarget()
    }
}

fun box(size: ImVec2, styleColor: Int) {
    val color = ImGui.getStyle().getColor(styleColor)

    val uintColor = ImGui.getColorU32(color.x, color.y, color.z, color.w)
    val position = ImGui.getCursorScreenPos()

    // Turns the size into the rectangle's bottom-right corner in screen space.
    val max = ImVec2(size.x, size.y) + position

    ImGui.getWindowDrawList().addRectFilled(position.x, position.y, max.x, max.y, uintColor)
}

fun expandWidth() = ImGui.getWindowContentRegionMaxX() - ImGui.getCursorPos().x

fun expandHeight() = ImGui.getWindowContentRegionMaxY() - ImGui.getCursorPos().y

fun centerHorizontally(size: Float, to: Float) {
    // For size 40 and to 100 this gives 30, which sameLine takes as an x offset from the window
    // start.
    val width = (to - size) * .5f

    ImGui.sameLine(width)
}

fun alignRight(toAlignWidth: Float) {
    ImGui.setCursorPosX(ImGui.getWindowWidth() - toAlignWidth)
}

fun centerVertically(size: Float, to: Float) {
    val height = (to - size) * .5f

    // An invisible item one pixel wide pushes the cursor down by half the spare height.
    ImGui.dummy(1f, height)
}

fun center(size: ImVec2, to: ImVec2) {
    centerVertically(size.y, to.y)
    centerHorizontally(size.x, to.x)
}

/**
 * Keeps type tags at most 32 characters: a 40-character name keeps characters 0 to 15 and 24 to
 * 39.
 */
fun tag(qualifiedName: String): String {
    val length = qualifiedName.length

    if (length <= 32) {
        return qualifiedName
    }

    val firstHalf = qualifiedName.substring(0..<16)
    val secondHalf = qualifiedName.substring((length - 16)..<length)

    return firstHalf + secondHalf
}
