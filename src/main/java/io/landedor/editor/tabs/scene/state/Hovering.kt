/*
 * Keeps the last ImGui-hovered element; checkWindow clears it on window hover, so call order
 * decides which check wins.
 */
package io.landedor.editor.tabs.scene.state

import imgui.ImGui

class Hovering<T> {
    var current: T? = null
        private set

    fun checkCurrent(element: T) {
        if (ImGui.isItemHovered()) {
            current = element
        }
    }

    fun checkWindow() {
        if (ImGui.isWindowHovered()) {
            current = null
        }
    }
}
