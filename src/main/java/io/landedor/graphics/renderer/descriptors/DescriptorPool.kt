/*
 * Wraps a Vulkan descriptor pool whose handle is created in the constructor and used by every
 * later call. Allocation packs the layout handles into a buffer, builds allocate info naming this
 * pool, chains the caller's variable-count info and reads back a set handle; destroy releases the
 * pool.
 */
package io.landedor.graphics.renderer.descriptors

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.support.check
import java.nio.LongBuffer
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDescriptorSetVariableDescriptorCountAllocateInfo
import org.lwjgl.vulkan.VkDevice

class DescriptorPool(
    arena: Arena,
    private val vulkanDevice: VkDevice,
    createInfo: VkDescriptorPoolCreateInfo
) : Arena by arena {

    val handle: Long = createDescriptorPool(createInfo)

    fun allocateDescriptorSets(
        layouts: List<DescriptorSetLayout>,
        countInfo: VkDescriptorSetVariableDescriptorCountAllocateInfo
    ): Long {
        return arena {
            val layoutsBuffer = bufferOfLayouts(layouts)
            // The caller's variable-count struct is chained here, replacing the zero pNext set
            // when the info was built.
            val allocateInfo = descriptorSetAllocateInfo(layoutsBuffer).pNext(countInfo)
            val descriptorSetsBuffer = mallocLong(layouts.size)
            VK13.vkAllocateDescriptorSets(vulkanDevice, allocateInfo, descriptorSetsBuffer).check()
            // One slot per layout is reserved, and only the first slot's handle is returned.
            descriptorSetsBuffer.get(0)
        }
    }

    fun freeDescriptorSets(sets: LongArray) {
        VK13.vkFreeDescriptorSets(vulkanDevice, handle, sets)
    }

    fun destroy() {
        VK13.vkDestroyDescriptorPool(vulkanDevice, handle, null)
    }

    private fun createDescriptorPool(
        createInfo: VkDescriptorPoolCreateInfo
    ): Long {
        return arena {
            val descriptorPoolBuffer = mallocLong(1)
            VK13.vkCreateDescriptorPool(vulkanDevice, createInfo, null, descriptorPoolBuffer).check()
            descriptorPoolBuffer.get(0)
        }
    }

    private fun bufferOfLayouts(layouts: List<DescriptorSetLayout>): LongBuffer {
        return keep {
            val layoutsBuffer = mallocLong(layouts.size)
            layouts.forEach { layoutsBuffer.put(it.handle) }
            // flip sets the limit to the number of handles written and resets the position to
            // zero; LWJGL's pSetLayouts takes descriptorSetCount from the buffer's remaining
            // count, so without it the count would be zero.
            layoutsBuffer.flip()
            layoutsBuffer
        }
    }

    private fun descriptorSetAllocateInfo(layouts: LongBuffer): VkDescriptorSetAllocateInfo {
        return keep {
            val info = VkDescriptorSetAllocateInfo.calloc(this)
            info.`sType$Default`()
            info.pNext(0)
            info.descriptorPool(handle)
            info.pSetLayouts(layouts)
        }
    }

}
