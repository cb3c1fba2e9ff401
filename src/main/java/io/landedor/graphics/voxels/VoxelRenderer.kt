package io.landedor.graphics.voxels

import io.landedor.graphics.FrameDescriptorProvider
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.voxels.components.CameraStruct
import io.landedor.graphics.voxels.components.RenderParametersStruct
import io.landedor.graphics.voxels.components.SkyboxStruct
import io.landedor.graphics.voxels.specific.createMappedGpuBuffer
import org.lwjgl.vulkan.KHRAccelerationStructure
import org.lwjgl.vulkan.KHRRayTracingPipeline
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkDescriptorBufferInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkWriteDescriptorSet
import org.lwjgl.vulkan.VkWriteDescriptorSetAccelerationStructureKHR
import unnamed.RtBom
import java.nio.ByteBuffer

/**
 * Implements Arena by delegating to the passed arena, so members such as keep and arena used below
 * resolve to that object. As a FrameDescriptorProvider it supplies the layout, the pool sizes and
 * the per-frame writes for one descriptor set per framebuffer.
 */
class VoxelRenderer(
    arena: Arena,
    private val device: Device,
    private val allocator: VmaAllocator,
    private val voxelModels: VoxelModels,
    private val voxelInstances: VoxelInstances
):
    Arena by arena,
    FrameDescriptorProvider {

    /**
     * One top-level acceleration structure per framebuffer, indexed by framebuffer index. setup
     * must run before any other member reads these lateinit arrays, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topLevelSpatialsByFrame: Array<TopLevelSpatialStructure>
    /**
     * Host ByteBuffers paired index-for-index with gpuCamerasByFrame, since both come from the
     * same createBuffer call; setCamera writes here, and the GPU buffer at the same index is the
     * one bound at binding 2.
     */
    private lateinit var hostCamerasByFrame: Array<ByteBuffer>
    private lateinit var gpuCamerasByFrame: Array<GpuBuffer>
    /**
     * Same pairing as the cameras, for the skybox struct bound at binding 7.
     */
    private lateinit var hostSkyboxByFrame: Array<ByteBuffer>
    private lateinit var gpuSkyboxByFrame: Array<GpuBuffer>
    /**
     * Same pairing as the cameras, for the render parameters bound at binding 8.
     */
    private lateinit var hostRenderParametersByFrame: Array<ByteBuffer>
    private lateinit var gpuRenderParametersByFrame: Array<GpuBuffer>

    /**
     * Builds every per-frame resource. Each of the framebufferCount frames gets its own
     * acceleration structure and three buffer pairs, so a write for frame i never touches frame
     * j's memory.
     */
    fun setup(framebufferCount: Int) = arena {

        val instances = voxelInstances.instances
        // Resolves each instance's model through voxelModels; a missing model makes !! throw
        // NullPointerException and aborts setup. models and transforms keep the instance order, so
        // element k of both describes instance k.
        val models = instances.map { voxelModels[it.model]!! }.toTypedArray()
        val transforms = instances.map { it.modelToWorld }.toTypedArray()

        // Built once per frame from the same instance list, so with framebufferCount 3 there are
        // three separate structures over identical geometry.
        topLevelSpatialsByFrame = Array(framebufferCount) {
            createTopLevelAccelerationStructure(device, allocator, models, transforms)
        }

        // createBuffer returns a pair whose first is the host ByteBuffer and whose second is the
        // GpuBuffer. The list is split into two arrays that stay aligned by index.
        val cameraBuffers = List(framebufferCount) { createBuffer(CAMERA_STRUCT_SIZE) }
        hostCamerasByFrame = cameraBuffers.map { it.first }.toTypedArray()
        gpuCamerasByFrame = cameraBuffers.map { it.second }.toTypedArray()

        val skyboxBuffers = List(framebufferCount) { createBuffer(SKYBOX_STRUCT_SIZE) }
        hostSkyboxByFrame = skyboxBuffers.map { it.first }.toTypedArray()
        gpuSkyboxByFrame = skyboxBuffers.map { it.second }.toTypedArray()

        val renderParametersBuffers = List(framebufferCount) { createBuffer(RENDER_PARAMETERS_STRUCT_SIZE) }
        hostRenderParametersByFrame = renderParametersBuffers.map { it.first }.toTypedArray()
        gpuRenderParametersByFrame = renderParametersBuffers.map { it.second }.toTypedArray()
    }

    /**
     * Sizes one buffer to hold a single struct and allows both uniform and storage use, though the
     * descriptors below use only the uniform type.
     */
    private fun createBuffer(elementSize: Int) = createMappedGpuBuffer(
        allocator,
        elementSize,
        VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT or VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
    )

    /**
     * framebufferIndex must lie in 0 until the count given to setup, or the array access throws.
     */
    fun setCamera(framebufferIndex: Int, camera: CameraStruct) {
        val hostCamera = this.hostCamerasByFrame[framebufferIndex]
        // Resets the position to 0, so each put starts at the buffer's start instead of where the
        // previous write left the position.
        hostCamera.rewind()

        hostCamera.putCameraStruct(camera)
    }

    fun setSkybox(framebufferIndex: Int, skybox: SkyboxStruct) {
        val hostSkybox = this.hostSkyboxByFrame[framebufferIndex]
        hostSkybox.rewind()

        hostSkybox.putSkyboxStruct(skybox)
    }

    fun setParameters(framebufferIndex: Int, renderParameters: RenderParametersStruct) {
        val hostRenderParameters = this.hostRenderParametersByFrame[framebufferIndex]
        hostRenderParameters.rewind()

        hostRenderParameters.putRenderParametersStruct(renderParameters)
    }

    /**
     * Passes the current models and transforms to this frame's acceleration structure only. Other
     * frames keep their previous state until update is called with their own index.
     */
    fun update(framebufferIndex: Int) {
        val instances = voxelInstances.instances
        // Uses the same lookup as setup, so a missing model throws here too.
        val models = instances.map { voxelModels[it.model]!! }
        val transforms = instances.map { it.modelToWorld }

        this.topLevelSpatialsByFrame[framebufferIndex].update(models.toTypedArray(), transforms.toTypedArray())
    }

    /**
     * Delegates to RtBom.render with the same index and time. Nothing here checks that update or
     * the setters ran first for that index.
     */
    fun render(framebufferIndex: Int, time: Float): CommandBuffer = RtBom.render(framebufferIndex, time)

    fun destroy() {
        topLevelSpatialsByFrame.forEach { it.destroy() }
    }

    // Binding 0 holds the top-level acceleration structure; bindings 2, 7 and 8 hold
    // the camera, skybox and render parameter uniform buffers.
    override val bindings: List<VkDescriptorSetLayoutBinding>
        get() = keep { listOf(

            VkDescriptorSetLayoutBinding.calloc(this)
                .binding(0)
                .descriptorType(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR)
                .descriptorCount(1)
                .stageFlags(KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR or KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR),

            VkDescriptorSetLayoutBinding.calloc(this)
                .binding(2)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                .descriptorCount(1)
                .stageFlags(KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR),

            VkDescriptorSetLayoutBinding.calloc(this)
                .binding(7)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                .descriptorCount(1)
                .stageFlags(KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR),

            VkDescriptorSetLayoutBinding.calloc(this)
                .binding(8)
                .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                .descriptorCount(1)
                .stageFlags(KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR)
        ) }

    /**
     * One entry per binding, each with framebufferCount descriptors, because every framebuffer
     * gets its own set. With 3 framebuffers the pool allows 3 acceleration structure descriptors
     * and 3+3+3 = 9 uniform buffer descriptors.
     */
    override fun poolSizes(framebufferCount: Int) = keep { listOf(

        VkDescriptorPoolSize.calloc(this)
            .type(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR)
            .descriptorCount(framebufferCount),

        VkDescriptorPoolSize.calloc(this)
            .type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .descriptorCount(framebufferCount),

        VkDescriptorPoolSize.calloc(this)
            .type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .descriptorCount(framebufferCount),

        VkDescriptorPoolSize.calloc(this)
            .type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .descriptorCount(framebufferCount)
    )}

    /**
     * Fills the set for framebuffer index with that frame's own acceleration structure and
     * buffers, using the binding numbers 0, 2, 7 and 8 that bindings declares. The acceleration
     * structure handle goes through a chained VkWriteDescriptorSetAccelerationStructureKHR in
     * pNext, because VkWriteDescriptorSet has no direct field for it, and its one handle matches
     * descriptorCount 1.
     */
    override fun initialize(descriptorSet: Long, index: Int) = keep { listOf(

        VkWriteDescriptorSet.calloc(this)
            .`sType$Default`()
            .descriptorType(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR)
            .dstBinding(0)
            .dstSet(descriptorSet)
            .descriptorCount(1)
            .pNext(VkWriteDescriptorSetAccelerationStructureKHR.calloc(this)
                .`sType$Default`()
                .pAccelerationStructures(longs(topLevelSpatialsByFrame[index].handle))),

        VkWriteDescriptorSet.calloc(this)
            .`sType$Default`()
            .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .dstBinding(2)
            .dstSet(descriptorSet)
            .descriptorCount(1)
            .pBufferInfo(VkDescriptorBufferInfo.calloc(1, this).also {
                // Fills the single element of the info array. Its offset stays zero from calloc,
                // and VK_WHOLE_SIZE makes the range run from that offset to the end of the buffer,
                // so the whole camera struct is visible.
                BufferInitializer(it).at(0) {
                    buffer(gpuCamerasByFrame[index].buffer)
                    range(VK10.VK_WHOLE_SIZE)
                }
            }),

        VkWriteDescriptorSet.calloc(this)
            .`sType$Default`()
            .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .dstBinding(7)
            .dstSet(descriptorSet)
            .descriptorCount(1)
            .pBufferInfo(VkDescriptorBufferInfo.calloc(1, this).also {
                // Same setup, for this frame's skybox buffer.
                BufferInitializer(it).at(0) {
                    buffer(gpuSkyboxByFrame[index].buffer)
                    range(VK10.VK_WHOLE_SIZE)
                }
            }),

        VkWriteDescriptorSet.calloc(this)
            .`sType$Default`()
            .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
            .dstBinding(8)
            .dstSet(descriptorSet)
            .descriptorCount(1)
            .pBufferInfo(VkDescriptorBufferInfo.calloc(1, this).also {
                // Same setup, for this frame's render parameters buffer.
                BufferInitializer(it).at(0) {
                    buffer(gpuRenderParametersByFrame[index].buffer)
                    range(VK10.VK_WHOLE_SIZE)
                }
            })
    ) }
}
