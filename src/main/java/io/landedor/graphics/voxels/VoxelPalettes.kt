/*
 * Keeps every loaded voxel palette in one host-mapped storage buffer and exposes it to ray tracing
 * shaders through a single descriptor at binding 4. Construction allocates the buffer once. load
 * hands out increasing ids and writes each palette into its own fixed-size slot, while reload
 * overwrites the slot of an existing id. The descriptor provider members supply the layout
 * binding, the pool size and the write that points the set at the whole GPU buffer.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.GlobalDescriptorProvider
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.specific.createMappedGpuBuffer
import io.landedor.graphics.voxels.structs.VoxelPaletteId
import java.nio.ByteBuffer
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_INTERSECTION_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER
import org.lwjgl.vulkan.VK10.VK_WHOLE_SIZE
import org.lwjgl.vulkan.VkDescriptorBufferInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkWriteDescriptorSet

class VoxelPalettes(
    arena: Arena,
    private val allocator: VmaAllocator
) : Arena by arena, GlobalDescriptorProvider {

    companion object {

        const val MATERIAL_COUNT = 256

    }

    /**
     * Next slot index handed out by load; ids start at 0, rise by one per call and are never
     * reused.
     */
    private var nextId = 0

    private lateinit var hostBuffer: ByteBuffer
    private lateinit var gpuBuffer: GpuBuffer

    /**
     * Runs before any other member can be used, so hostBuffer and gpuBuffer are set before load,
     * reload or initialize touch them.
     */
    init {
        createMaterialBuffers()
    }

    fun load(palette: List<VoxelMaterial>): VoxelPaletteId {
        val id = VoxelPaletteId(nextId++)
        fillBuffer(id, palette)
        return id
    }

    fun reload(id: VoxelPaletteId, palette: List<VoxelMaterial>) {
        fillBuffer(id, palette)
    }

    override val bindings: List<VkDescriptorSetLayoutBinding>
        get() = keep {
            val binding = VkDescriptorSetLayoutBinding.calloc(this)
            // Must match dstBinding in initialize, or the write would target a different binding
            // from the one the layout declares.
            binding.binding(4)
            binding.descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
            binding.descriptorCount(1)
            binding.stageFlags(
                VK_SHADER_STAGE_RAYGEN_BIT_KHR or VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR or VK_SHADER_STAGE_INTERSECTION_BIT_KHR
            )
            listOf(binding)
        }

    override fun poolSizes(): List<VkDescriptorPoolSize> = keep {
        val size = VkDescriptorPoolSize.calloc(this)
        size.type(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
        size.descriptorCount(1)
        listOf(size)
    }

    override fun initialize(descriptorSet: Long): List<VkWriteDescriptorSet> = keep {
        val set = VkWriteDescriptorSet.calloc(this)
        set.`sType$Default`()
        set.descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
        set.dstBinding(4)
        set.dstSet(descriptorSet)
        set.descriptorCount(1)
        val buffer = VkDescriptorBufferInfo.calloc(1, this)
        BufferInitializer(buffer).at(0) {
            this.buffer(gpuBuffer.buffer)
            // VK_WHOLE_SIZE exposes every palette slot at once, so shaders pick a palette by its
            // slot offset.
            range(VK_WHOLE_SIZE)
        }
        set.pBufferInfo(buffer)
        listOf(set)
    }

    private fun createMaterialBuffers() {
        arena {
            // Room for 200 palettes of MATERIAL_COUNT materials, 32 bytes each.
            val (host, gpu) = createMappedGpuBuffer(
                allocator,
                MATERIAL_COUNT * 200 * VOXEL_MATERIAL_SIZE,
                VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
            )
            hostBuffer = host
            gpuBuffer = gpu
        }
    }

    private fun fillBuffer(id: VoxelPaletteId, palette: List<VoxelMaterial>) {
        // Each id owns MATERIAL_COUNT materials, so id 2 starts at 2 * 256 * VOXEL_MATERIAL_SIZE
        // bytes into the buffer.
        val position = id.value * MATERIAL_COUNT * VOXEL_MATERIAL_SIZE
        hostBuffer.position(position)
        palette.forEach { hostBuffer.putVoxelMaterial(it) }
        // The flushed range is always one whole slot, whatever the length of the palette just
        // written.
        val bufferSize = MATERIAL_COUNT * VOXEL_MATERIAL_SIZE
        gpuBuffer.flush(position.toLong(), bufferSize.toLong())
    }

}
