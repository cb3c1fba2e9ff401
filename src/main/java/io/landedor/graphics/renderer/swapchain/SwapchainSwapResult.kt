/*
 * Enumerates the three outcomes a swapchain swap can report.
 */
package io.landedor.graphics.renderer.swapchain

enum class SwapchainSwapResult {
    Ok,
    OutOfDate,
    Suboptimal
}
