package io.landedor.graphics.voxels.specific

import io.landedor.graphics.memory.alloc
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil.memByteBuffer
import org.lwjgl.util.vma.Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT
import org.lwjgl.util.vma.Vma.VMA_MEMORY_USAGE_AUTO
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
import org.lwjgl.vulkan.VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT
import org.lwjgl.vulkan.VkBufferCreateInfo

/**
 * A buffer of [size] bytes that the host writes through map() and the device reads. Its memory is
 * host coherent, so writes need no flush.
 */
fun createGpuBuffer(allocator: VmaAllocator, size: Int, usage: Int): GpuBuffer = allocator.arena {
    val bufferCreateInfo = alloc(VkBufferCreateInfo::calloc) {
        `sType$Default`()
        this.size(size.toLong())
        this.usage(usage)
    }
    val allocationCreateInfo = alloc(VmaAllocationCreateInfo::calloc) {
        usage(VMA_MEMORY_USAGE_AUTO)
        flags(VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT)
        requiredFlags(VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT or VK_MEMORY_PROPERTY_HOST_COHERENT_BIT)
    }
    allocator.createBuffer(bufferCreateInfo, allocationCreateInfo)
}

/**
 * A buffer that stays mapped until it is destroyed: what is put into the returned ByteBuffer is
 * what the device reads.
 */
fun createMappedGpuBuffer(allocator: VmaAllocator, size: Int, usage: Int): Pair<ByteBuffer, GpuBuffer> {
    val gpuBuffer = createGpuBuffer(allocator, size, usage)
    return memByteBuffer(gpuBuffer.map(), size) to gpuBuffer
}

/**
 * [count] mapped storage buffers of [size] bytes each, one per framebuffer.
 */
fun createMappedGpuBuffers(allocator: VmaAllocator, count: Int, size: Int): Pair<Array<ByteBuffer>, Array<GpuBuffer>> {
    val buffers = List(count) { createMappedGpuBuffer(allocator, size, VK_BUFFER_USAGE_STORAGE_BUFFER_BIT) }
    return buffers.map { it.first }.toTypedArray() to buffers.map { it.second }.toTypedArray()
}
