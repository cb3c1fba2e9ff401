/*
 * Holds an image with its memory, view and sampler handles plus its size and layout; destroy
 * releases all four handles.
 */
package io.landedor.graphics.renderer.graphics

import io.landedor.graphics.ImageId
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice

class EngineImage(
    val vulkanDevice: VkDevice,
    val resourceId: ImageId,
    val image: Long,
    val imageLayout: Int,
    val width: Int,
    val height: Int,
    val memory: Long,
    val sampler: Long,
    val view: Long
) {
    /**
     * The view is destroyed before the image it refers to, and the image before its backing memory
     * is freed.
     */
    fun destroy() {
        vkDestroyImageView(vulkanDevice, view, null)
        vkDestroyImage(vulkanDevice, image, null)
        vkFreeMemory(vulkanDevice, memory, null)
        vkDestroySampler(vulkanDevice, sampler, null)
    }
}
