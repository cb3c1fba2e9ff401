/*
 * Owns a Vulkan command pool on one device and allocates and frees command buffers from it; each
 * CommandBuffer made here shares this pool's arena. Destroying the pool frees its buffers too, so
 * none may be used or freed after destroy.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.core.debug
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.renderer.support.check
import org.lwjgl.PointerBuffer
import org.lwjgl.system.Pointer
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo
import org.lwjgl.vulkan.VkDevice

class CommandPool(
    val arena: Arena,
    private val vulkanDevice: VkDevice,
    private val handle: Long
) : Arena by arena {

    fun createCommandBuffer(commandBufferAllocateInfo: VkCommandBufferAllocateInfo): CommandBuffer {
        // Stack-allocated memory must not escape the pushed frame as a pointer
        debug {
            if (Pointer::class.java.isAssignableFrom(CommandBuffer::class.java)) {
                throw IllegalStateException("An arena cannot return a pointer.")
            }
        }
        return stack.push().use { memoryStack ->
            val handleBuffer: PointerBuffer = memoryStack.mallocPointer(1)
            // commandPool(handle) writes this pool into the caller's struct, overwriting any pool
            // already set there.
            val allocateInfo = commandBufferAllocateInfo.commandPool(handle)
            check(VK13.vkAllocateCommandBuffers(vulkanDevice, allocateInfo, handleBuffer))
            // The handle is copied out of the stack buffer before the frame pops, so the returned
            // wrapper keeps the address value, not stack memory.
            CommandBuffer(
                arena,
                VkCommandBuffer(handleBuffer[0], vulkanDevice)
            )
        }
    }

    fun freeCommandBuffer(commandBuffer: CommandBuffer) {
        VK13.vkFreeCommandBuffers(vulkanDevice, handle, commandBuffer.handle)
    }

    fun freeCommandBuffers(vararg commandBuffers: CommandBuffer) {
        freeCommandBuffers(commandBuffers.toList())
    }

    fun freeCommandBuffers(commandBuffers: List<CommandBuffer>) {
        val buffersBuffer = commandBuffersBuffer(commandBuffers)
        VK13.vkFreeCommandBuffers(vulkanDevice, handle, buffersBuffer)
    }

    fun destroy() {
        VK13.vkDestroyCommandPool(vulkanDevice, handle, null)
    }

    private fun commandBuffersBuffer(commandBuffers: List<CommandBuffer>) =
        keep {
            val buffer = mallocPointer(commandBuffers.size).also { buffer ->
                commandBuffers.map { it.handle }.map { it.address() }.forEach {
                    buffer.put(it)
                }
            }
            // flip sets the limit to the number of handles written and the position to 0, so
            // vkFreeCommandBuffers reads exactly those handles.
            buffer.flip()
        }

}
