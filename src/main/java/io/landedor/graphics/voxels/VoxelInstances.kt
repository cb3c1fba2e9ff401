package io.landedor.graphics.voxels

import io.landedor.graphics.FrameDescriptorProvider
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.memory.alignTo
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.voxels.specific.createMappedGpuBuffers
import io.landedor.graphics.voxels.structs.VoxelInstanceId
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import java.nio.ByteBuffer
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_INTERSECTION_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR
import org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER
import org.lwjgl.vulkan.VK10.VK_WHOLE_SIZE
import org.lwjgl.vulkan.VkDescriptorBufferInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkWriteDescriptorSet

/**
 * Instances one frame can hold: the instance buffers and the top-level structures are sized for
 * this many.
 */
const val MAX_VOXEL_INSTANCES = 150

class VoxelInstances(
    arena: Arena,
    private val allocator: VmaAllocator,
) : FrameDescriptorProvider, Arena by arena {

    private val instancesById = mutableMapOf<VoxelInstanceId, VoxelInstanceStruct>()
    /**
     * The instances drawn: the first MAX_VOXEL_INSTANCES added. Those past them wait until an
     * earlier one is removed.
     */
    val instances: Collection<VoxelInstanceStruct>
        get() = instancesById.values.take(MAX_VOXEL_INSTANCES)
    /**
     * Only ever increments, so ids are never reused after remove.
     */
    private var nextId = 0
    private lateinit var hostBuffers: Array<ByteBuffer>
    private lateinit var gpuBuffers: Array<GpuBuffer>

    /**
     * Adds an instance to be rendered.
     */
    fun add(
        instance: VoxelInstanceStruct
    ): VoxelInstanceId {
        val id = VoxelInstanceId(nextId++)
        instancesById[id] = instance
        return id
    }

    /**
     * Removes an instance from the rendered instances.
     */
    fun remove(
        id: VoxelInstanceId
    ) {
        // Removing an unknown id does nothing.
        instancesById.remove(id)
    }

    /**
     * updateSwapchain must run first, or the lateinit buffers throw.
     */
    fun prepareFrame(
        framebufferIndex: Int
    ) {
        val hostBuffer = hostBuffers[framebufferIndex]
        updateInstances(hostBuffer)
    }

    fun updateSwapchain(framebufferCount: Int) {
        // Room for MAX_VOXEL_INSTANCES instances per framebuffer
        val bufferSize = MAX_VOXEL_INSTANCES * VOXEL_INSTANCE_STRUCT_SIZE
        val (host, gpu) = createMappedGpuBuffers(allocator, framebufferCount, bufferSize)
        hostBuffers = host
        gpuBuffers = gpu
    }

    fun destroy() {
        gpuBuffers.forEach { it.destroy() }
    }




    /**
     * Binding 3 must match dstBinding in initialize.
     */
    override val bindings: List<VkDescriptorSetLayoutBinding>
        get() = keep { stack ->
        val instancesBinding = VkDescriptorSetLayoutBinding
            .calloc(stack)
            .binding(3)
            .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
            .descriptorCount(1)
            .stageFlags(
                VK_SHADER_STAGE_RAYGEN_BIT_KHR or
                    VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR or
                    VK_SHADER_STAGE_INTERSECTION_BIT_KHR
            )
        return@keep listOf(instancesBinding)
    }

    /**
     * One storage-buffer descriptor per framebuffer, one set per frame.
     */
    override fun poolSizes(framebufferCount: Int) = keep { stack ->
        val instancesSize = VkDescriptorPoolSize
            .calloc(stack)
            .type(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
            .descriptorCount(framebufferCount)
        return@keep listOf(instancesSize)
    }

    override fun initialize(
        descriptorSet: Long,
        index: Int,
    ) = keep { stack ->
        val descriptorSetWrite = VkWriteDescriptorSet
            .calloc(stack)
            .`sType$Default`()
            .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
            .dstBinding(3)
            .dstSet(descriptorSet)
            .descriptorCount(1)
            .pBufferInfo(

                VkDescriptorBufferInfo.calloc(1, stack).also {
                    BufferInitializer(it).at(0) {
                            buffer(gpuBuffers[index].buffer)
                            // The whole buffer is bound, so the shader sees all 150 slots, even
                            // those not written this frame.
                            range(VK_WHOLE_SIZE)
                    }
                }

            )
        return@keep listOf(descriptorSetWrite)
    }






    private fun updateInstances(hostBuffer: ByteBuffer) = arena {
        // Records go out in map insertion order, so after a remove, later instances shift down a
        // slot and a slot index does not follow its id. instances keeps them within the buffer.
        instances.forEach {
            // Adding the instances to the buffer
            hostBuffer.putVoxelInstanceStruct(
                it
            )
            // Pads the 140 written bytes so records sit 144 bytes apart.
            hostBuffer.alignTo(VOXEL_INSTANCE_STRUCT_ALIGNMENT)
        }

        // Resets the position to 0 so the next frame overwrites from the start; bytes past the
        // last record are left as they were.
        return@arena hostBuffer.rewind()
    }
}
