/*
 * Wraps a Vulkan descriptor set layout: the constructor creates it from the caller's create info
 * and keeps the handle, which DescriptorPool reads when allocating sets, until destroy releases
 * it.
 */
package io.landedor.graphics.renderer.descriptors

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.support.check
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkDevice

class DescriptorSetLayout(
    arena: Arena,
    private val vulkanDevice: VkDevice,
    createInfo: VkDescriptorSetLayoutCreateInfo
) : Arena by arena {

    val handle: Long = create(createInfo)

    fun destroy() {
        VK13.vkDestroyDescriptorSetLayout(vulkanDevice, handle, null)
    }

    private fun create(createInfo: VkDescriptorSetLayoutCreateInfo): Long {
        return arena {
            val descriptorSetLayout = mallocLong(1)
            // The VkResult goes through check before the handle written into the one-slot buffer
            // is read.
            VK13.vkCreateDescriptorSetLayout(vulkanDevice, createInfo, null, descriptorSetLayout).check()
            descriptorSetLayout.get(0)
        }
    }

}
