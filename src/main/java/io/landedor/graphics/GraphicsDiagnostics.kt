package io.landedor.graphics

/**
 * Diagnostics related to [Graphics].
 */
interface GraphicsDiagnostics {
    /**
     * Number of draw calls reported by the implementation.
     */
    val drawCalls: Int
}
