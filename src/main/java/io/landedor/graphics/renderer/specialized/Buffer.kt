/*
 * Declares two write extensions, one on GpuBuffer and one on VmaAllocator, with identical
 * parameters; both bodies are empty, so a call returns without reading data or invoking
 * beforeSubmit.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VkCommandBuffer

fun GpuBuffer.write(
    stack: MemoryStack,
    usageFlags: Int,
    size: Long,
    data: ByteBuffer,
    alignment: Long,
    beforeSubmit: (VkCommandBuffer) -> Unit
) {

}

fun VmaAllocator.writeBuffer(
    stack: MemoryStack,
    usageFlags: Int,
    size: Long,
    data: ByteBuffer,
    alignment: Long,
    beforeSubmit: (VkCommandBuffer) -> Unit
) {

}
