package io.landedor.graphics

/**
 * Counts the draw calls recorded in the current frame.
 */
class VulkanGraphicsDiagnostics : GraphicsDiagnostics {
    override var drawCalls: Int = 0
        private set

    fun reset() {
        drawCalls = 0
    }

    fun addDrawCalls(count: Int) {
        drawCalls += count
    }
}
