/*
 * Wraps a Vulkan buffer handle that is created at construction with exclusive sharing. Callers
 * then query its memory requirements, allocate a matching Memory, bind it, and later destroy the
 * buffer; the memory is freed separately.
 */
package io.landedor.graphics.renderer.graphics

import io.landedor.graphics.renderer.memory.Memory
import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkMemoryRequirements

class Buffer(stack: MemoryStack, private val vulkanDevice: VkDevice, usage: Int, val size: Long) {
    /**
     * Created during construction. The create-info structs live on the caller's stack, but only
     * the handle is kept, so the object outlives that stack frame.
     */
    val vulkanBuffer: Long = initialize(stack, usage, size)

    /**
     * The returned struct is allocated on the given stack and stays valid only until that stack
     * frame is popped.
     */
    fun getMemoryRequirements(stack: MemoryStack): VkMemoryRequirements {
        val memoryRequirements = VkMemoryRequirements.malloc(stack)
        vkGetBufferMemoryRequirements(vulkanDevice, vulkanBuffer, memoryRequirements)
        return memoryRequirements
    }

    /**
     * Vulkan requires the offset to meet the alignment reported by getMemoryRequirements, and a
     * buffer can be bound only once.
     */
    fun bindMemory(memory: Memory, offset: Long = 0) {
        check(vkBindBufferMemory(vulkanDevice, vulkanBuffer, memory.vulkanMemory, offset))
    }

    fun destroy() {
        vkDestroyBuffer(vulkanDevice, vulkanBuffer, null)
    }

    private fun initialize(stack: MemoryStack, usage: Int, size: Long): Long {
        return bufferCreateInfo(stack, usage, size)
            .let { bufferCreateInfo -> createBuffer(stack, bufferCreateInfo) }
    }

    private fun createBuffer(stack: MemoryStack, createInfo: VkBufferCreateInfo): Long {
        val longBuffer = stack.mallocLong(1)
        check(vkCreateBuffer(vulkanDevice, createInfo, null, longBuffer))
        return longBuffer[0]
    }

    /**
     * calloc zeroes pNext, flags and the queue family fields, which exclusive sharing leaves
     * unused.
     */
    private fun bufferCreateInfo(
        stack: MemoryStack,
        usage: Int,
        size: Long,
    ): VkBufferCreateInfo =
        VkBufferCreateInfo.calloc(stack)
            .`sType$Default`()
            .`size`(size)
            .`usage`(usage)
            .`sharingMode`(VK_SHARING_MODE_EXCLUSIVE)
}
