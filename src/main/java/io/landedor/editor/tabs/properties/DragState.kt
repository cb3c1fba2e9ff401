/*
 * Tracks the left mouse button across frames so that a drag commits its start and end state.
 * update must run each frame. Each shouldCommit call consumes its pending edge once, and otherwise
 * reports whether the button is up.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui
import imgui.flag.ImGuiMouseButton

class DragState {

	private var isDown = false
	private var wasDown = false
	private var startedReady = false
	private var endedReady = false

	fun shouldCommitStateStart(): Boolean {
		if (startedReady) {
			startedReady = false
			return true
		}
		return !isDown
	}

	fun shouldCommitStateEnd(): Boolean {
		if (endedReady) {
			endedReady = false
			return true
		}
		return !isDown
	}

	fun update() {
		wasDown = isDown
		isDown = ImGui.isMouseDown(ImGuiMouseButton.Left)
		// A press sets the start edge and a release sets the end edge.
		if (isDown && !wasDown) startedReady = true
		if (!isDown && wasDown) endedReady = true
	}
}
