/*
 * Picks a surface format and color space from the surface's reported formats; update then returns
 * a new instance that also carries capabilities and extent, leaving this one unchanged.
 */
package io.landedor.graphics.renderer.swapchain

import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED
import org.lwjgl.vulkan.VkExtent2D
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR
import org.lwjgl.vulkan.VkSurfaceFormatKHR

class SwapchainConfiguration private constructor(
    val format: Int,
    val colorSpace: Int,
    private val configuredCapabilities: VkSurfaceCapabilitiesKHR? = null,
    private val configuredExtent: VkExtent2D? = null
) {

    /**
     * Both getters force-unwrap, so they throw until update has supplied values.
     */
    val capabilities get() = configuredCapabilities!!
    val extent get() = configuredExtent!!

    fun update(capabilities: VkSurfaceCapabilitiesKHR, extent: VkExtent2D) =
        SwapchainConfiguration(
            format,
            colorSpace,
            capabilities,
            extent
        )

    companion object {
        private fun chooseSurfaceFormat(surfaceFormats: List<VkSurfaceFormatKHR>): Int =
            when {
                // A lone VK_FORMAT_UNDEFINED entry becomes R8G8B8A8_UNORM; an empty list fails the
                // size check and falls to the throw.
                justOneUndefinedFormat(surfaceFormats) -> VK_FORMAT_R8G8B8A8_UNORM

                surfaceFormats.isEmpty() ->
                    throw Exception("No available surface formats found.")

                else -> surfaceFormats.first().format()
            }

        private fun justOneUndefinedFormat(surfaceFormats: List<VkSurfaceFormatKHR>): Boolean =
            surfaceFormats.size == 1 && surfaceFormats[0].format() == VK_FORMAT_UNDEFINED
    }

    /**
     * chooseSurfaceFormat runs first, so an empty list throws before first() is reached.
     */
    constructor(surfaceFormats: List<VkSurfaceFormatKHR>) : this(
        chooseSurfaceFormat(surfaceFormats),
        surfaceFormats.first().colorSpace()
    )

}
