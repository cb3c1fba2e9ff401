/*
 * Allocates one block of device memory of the given size from the given memory type at
 * construction, and exposes mapping, unmapping and freeing of that block.
 */
package io.landedor.graphics.renderer.memory

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkMemoryAllocateInfo

class Memory(stack: MemoryStack, private val vulkanDevice: VkDevice, memoryTypeIndex: Int, val size: Long) {
    val vulkanMemory = initialize(stack, memoryTypeIndex, size)

    private fun initialize(stack: MemoryStack, memoryTypeIndex: Int, size: Long): Long {
        return createMemoryAllocateInfo(stack, size)
            .apply { configureMemoryType(this, memoryTypeIndex) }
            .run { allocateMemory(stack, this) }
    }

    /**
     * Maps size bytes from offset 0 and returns the host address. The pointer buffer lives on the
     * stack, but the address is read out before returning. Vulkan only allows mapping host-visible
     * memory types.
     */
    fun map(stack: MemoryStack, size: Long): Long =
        stack.mallocPointer(1).also { check(vkMapMemory(vulkanDevice, vulkanMemory, 0, size, 0, it)) }[0]

    fun unmap() {
        vkUnmapMemory(vulkanDevice, vulkanMemory)
    }

    fun free() {
        vkFreeMemory(vulkanDevice, vulkanMemory, null)
    }

    /**
     * The memory type index written here is 0; initialize replaces it through configureMemoryType
     * before allocation.
     */
    private fun createMemoryAllocateInfo(stack: MemoryStack, size: Long): VkMemoryAllocateInfo =
        VkMemoryAllocateInfo.malloc(stack)
            .`sType$Default`()
            .pNext(0)
            .allocationSize(size)
            .memoryTypeIndex(0)

    private fun configureMemoryType(memoryAllocation: VkMemoryAllocateInfo, memoryTypeIndex: Int) {
        memoryAllocation.memoryTypeIndex(memoryTypeIndex)
    }

    private fun allocateMemory(stack: MemoryStack, allocateInfo: VkMemoryAllocateInfo): Long {
        val longBuffer = stack.mallocLong(1)
        check(vkAllocateMemory(vulkanDevice, allocateInfo, null, longBuffer))
        return longBuffer[0]
    }
}
