/*
 * Wraps a Vulkan fence handle with the device that owns it, so callers can poll, block on, reset
 * or destroy it.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.graphics.renderer.support.check
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkDevice

class Fence(val handle: Long, private val vulkanDevice: VkDevice) {
    /**
     * Queried anew on each read; VK_SUCCESS means signaled and VK_NOT_READY means unsignaled.
     */
    val status get() = VK13.vkGetFenceStatus(vulkanDevice, handle)

    fun waitFor(timeout: Long) {
        check(VK13.vkWaitForFences(vulkanDevice, handle, true, timeout))
    }

    fun reset() {
        check(VK13.vkResetFences(vulkanDevice, handle))
    }

    fun destroy() {
        VK13.vkDestroyFence(vulkanDevice, handle, null)
    }
}
