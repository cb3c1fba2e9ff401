package io.landedor.graphics.renderer.swapchain

/**
 * This holds the raw acquire result code. indexBuffer is the acquired image index, not a buffer.
 */
internal class SwapResult(val code: Int, val indexBuffer: Int)
