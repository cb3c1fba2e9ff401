/*
 * Holds a Vulkan pipeline handle and its layout handle, and destroy releases both through the
 * stored device.
 */
package io.landedor.graphics.renderer.pipelines

import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice

class Pipeline(
        private val vulkanDevice: VkDevice,
        val vulkanPipeline: Long,
        val layout: Long
) {

    fun destroy() {
        vkDestroyPipeline(vulkanDevice, vulkanPipeline, null)
        vkDestroyPipelineLayout(vulkanDevice, layout, null)
    }

}
