/*
 * Holds a device-owned semaphore handle; destroy releases it through that same device.
 */
package io.landedor.graphics.renderer.vulkan

import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice

class Semaphore(private val vulkanDevice: VkDevice, val vulkanSemaphore: Long) {

    fun destroy() {
        vkDestroySemaphore(vulkanDevice, vulkanSemaphore, null)
    }
}
