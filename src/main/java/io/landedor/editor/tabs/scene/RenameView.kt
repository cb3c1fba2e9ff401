/*
 * Runs an inline rename for one element of type T at a time. startRenaming records the element and
 * fills the text buffer with its current name. doRenaming, called each frame where that element is
 * drawn, shows the input. It passes the typed name to the callback on Enter or on a click away
 * from the input, and ends the session on Escape.
 */
package io.landedor.editor.tabs.scene

import imgui.ImGui
import imgui.flag.ImGuiInputTextFlags
import imgui.flag.ImGuiMouseButton
import imgui.type.ImString
import io.landedor.ui.Key
import io.landedor.ui.isKeyDown

class RenameView<T> {
    private var target: T? = null
    /**
     * Set by startRenaming so that the keyboard focus request happens only on the first frame of a
     * session.
     */
    private var justStarted = false
    private val renameBuffer = ImString("", RENAMING_MAX_LENGTH)

    fun isRenaming(): Boolean = target != null

    fun isRenaming(element: T): Boolean {
        return target == element
    }

    fun startRenaming(target: T, previousName: String) {
        justStarted = true
        renameBuffer.set(previousName)
        this.target = target
    }

    fun doRenaming(rename: (T, String) -> Unit) {
        if (justStarted) prepareRenaming()
        // The input is drawn before clickedElsewhere is read, so isItemClicked tests the input
        // itself. A click on the input keeps the session open, and a click anywhere else accepts
        // it.
        val accepted = showInput() || clickedElsewhere
        val canceled = isKeyDown(Key.Escape)

        if (accepted) {
            // imgui-java updates the ImString's length only when inputText returns true, so a click
            // elsewhere reads the name from the buffer, up to the zero that ends it.
            rename(target!!, renameBuffer.data.decodeToString().substringBefore('\u0000'))
        }

        // Accepting also ends the session, so the callback runs once. If Escape is held in the
        // same frame that accepts, the rename is still applied.
        if (accepted || canceled) target = null
    }

    private fun prepareRenaming() {
        ImGui.setKeyboardFocusHere()
        justStarted = false
    }

    /**
     * Counts only left and right clicks.
     */
    private val clickedElsewhere: Boolean get() {
        val clickedSomewhere = ImGui.isMouseClicked(ImGuiMouseButton.Left) || ImGui.isMouseClicked(ImGuiMouseButton.Right)
        return clickedSomewhere && !ImGui.isItemClicked(ImGuiMouseButton.Left) && !ImGui.isItemClicked(ImGuiMouseButton.Right)
    }

    private fun showInput(): Boolean {
        ImGui.sameLine()
        return ImGui.inputText(
            "##input",
            renameBuffer,
            ImGuiInputTextFlags.EnterReturnsTrue
        )
    }

    companion object {
        private const val RENAMING_MAX_LENGTH = 128
    }
}
