package io.landedor.graphics

import io.landedor.core.math.Int2
import io.landedor.graphics.memory.stack
import org.lwjgl.glfw.GLFW.glfwGetFramebufferSize
import org.lwjgl.glfw.GLFW.glfwGetWindowSize

/**
 * A GLFW window, [id] being its handle.
 */
class Window(val id: Long) {
    /**
     * Size of the window's framebuffer in pixels.
     */
    val pixelSize: Int2
        get() = stack {
            val width = mallocInt(1)
            val height = mallocInt(1)
            glfwGetFramebufferSize(id, width, height)
            Int2(width[0], height[0])
        }

    /**
     * Size of the window in screen coordinates.
     */
    val scaledSize: Int2
        get() = stack {
            val width = mallocInt(1)
            val height = mallocInt(1)
            glfwGetWindowSize(id, width, height)
            Int2(width[0], height[0])
        }
}
