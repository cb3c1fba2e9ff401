/*
 * Allocates one primary command buffer from the pool, building the allocate info on a stack frame
 * pushed for this call and popped by use when it returns.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.debug
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.CommandPool

import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.system.Pointer
import org.lwjgl.vulkan.VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo

fun CommandPool.createSetupCommandBuffer(): CommandBuffer {
  // Values allocated on the pushed stack frame must not escape it as pointers.
  debug {
    check(!Pointer::class.java.isAssignableFrom(CommandBuffer::class.java)) { "An arena cannot return a pointer." }
  }
  return stack.push().use {
    val info = VkCommandBufferAllocateInfo.calloc(it)
    info.`sType$Default`()
    info.pNext(NULL)
    info.level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
    // Exactly one buffer is requested, which matches the single CommandBuffer returned.
    info.commandBufferCount(1)

    createCommandBuffer(info)
  }
}
