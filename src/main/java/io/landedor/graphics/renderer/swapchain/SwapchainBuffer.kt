/*
 * Pairs a swapchain image handle with the view created for it.
 */
package io.landedor.graphics.renderer.swapchain

class SwapchainBuffer(
    var image: Long,
    var view: Long,
)
