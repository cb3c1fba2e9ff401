/*
 * Implements Clipboard with GLFW's clipboard for the given window, returning an empty string when
 * GLFW has no text.
 */
package io.landedor.ui

import io.landedor.graphics.Window
import org.lwjgl.glfw.GLFW

class EngineClipboard(private val window: Window) : Clipboard {
    override fun copy(text: String) = GLFW.glfwSetClipboardString(window.id, text)

    override fun paste(): String = GLFW.glfwGetClipboardString(window.id) ?: ""
}
