package io.landedor.graphics.renderer.swapchain

/**
 * This holds the raw acquire result code and the acquired image index.
 */
internal class SwapResult(val code: Int, val imageIndex: Int)
