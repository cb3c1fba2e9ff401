/*
 * Wraps a Vulkan pipeline cache handle together with the device needed to destroy it.
 */
package io.landedor.graphics.renderer.pipelines

import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice

class PipelineCache(private val vulkanDevice: VkDevice, val vulkanPipelineCache: Long) {

    fun destroy() {
        vkDestroyPipelineCache(vulkanDevice, vulkanPipelineCache, null)
    }

}
