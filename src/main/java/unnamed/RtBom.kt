/*
 * Keeps the Vulkan state of the voxel ray-tracing pass in one object shared by all callers.
 * setupRaytracingBom builds the device-level objects in dependency order,
 * createRayTracingCommandBuffers records one trace per frame against them, and render returns that
 * recording. Model geometry flows from createBrickBounds into
 * createBottomLevelAccelerationStructure, which uploads boxes, records a build on the transient
 * pool and submits it with a fence. Fences move between freeFences and waitingFenceActions; render
 * polls them and runs each finished submission's cleanup, so the build's buffers outlive the GPU
 * work that reads them. destroyRaytracingBom releases everything.
 */
package unnamed

import io.landedor.core.math.Int2
import io.landedor.core.math.UByte3
import io.landedor.graphics.memory.StackArena
import io.landedor.graphics.memory.bottomArena
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.swapchain.SwapchainBuffer
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Fence
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.resources.TransferQueue
import io.landedor.graphics.voxels.address.bufferAddress
import io.landedor.graphics.voxels.address.deviceOrHostAddressConst
import io.landedor.graphics.voxels.specific.createGpuBuffer
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.system.MemoryUtil.memAddress
import org.lwjgl.system.MemoryUtil.memCopy
import org.lwjgl.util.shaderc.Shaderc.shaderc_closesthit_shader
import org.lwjgl.util.shaderc.Shaderc.shaderc_compilation_status_success
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_into_spv
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_initialize
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_set_target_env
import org.lwjgl.util.shaderc.Shaderc.shaderc_compiler_initialize
import org.lwjgl.util.shaderc.Shaderc.shaderc_compiler_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_env_version_vulkan_1_2
import org.lwjgl.util.shaderc.Shaderc.shaderc_intersection_shader
import org.lwjgl.util.shaderc.Shaderc.shaderc_miss_shader
import org.lwjgl.util.shaderc.Shaderc.shaderc_raygen_shader
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_bytes
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_compilation_status
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_error_message
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_target_env_vulkan
import org.lwjgl.util.vma.Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT
import org.lwjgl.util.vma.Vma.VMA_MEMORY_USAGE_AUTO
import org.lwjgl.util.vma.Vma.vmaCreateBufferWithAlignment
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_TYPE_BOTTOM_LEVEL_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_STORAGE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_OPAQUE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_TYPE_AABBS_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkCmdBuildAccelerationStructuresKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkCreateAccelerationStructureKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkDestroyAccelerationStructureKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkGetAccelerationStructureBuildSizesKHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_BUFFER_USAGE_SHADER_BINDING_TABLE_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_PIPELINE_BIND_POINT_RAY_TRACING_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_RAY_TRACING_SHADER_GROUP_TYPE_GENERAL_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_RAY_TRACING_SHADER_GROUP_TYPE_PROCEDURAL_HIT_GROUP_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_INTERSECTION_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_MISS_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.vkCmdTraceRaysKHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.vkCreateRayTracingPipelinesKHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.vkGetRayTracingShaderGroupHandlesKHR
import org.lwjgl.vulkan.VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_SHADER_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY
import org.lwjgl.vulkan.VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT
import org.lwjgl.vulkan.VK10.VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_COMMAND_POOL_CREATE_TRANSIENT_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_UNDEFINED
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_FAMILY_IGNORED
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VK12.VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkAabbPositionsKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildGeometryInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildRangeInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildSizesInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureCreateInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryAabbsDataKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryDataKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryKHR
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkDeviceOrHostAddressConstKHR
import org.lwjgl.vulkan.VkDeviceOrHostAddressKHR
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkMemoryBarrier
import org.lwjgl.vulkan.VkPhysicalDeviceAccelerationStructurePropertiesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2
import org.lwjgl.vulkan.VkPhysicalDeviceRayTracingPipelinePropertiesKHR
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo
import org.lwjgl.vulkan.VkRayTracingPipelineCreateInfoKHR
import org.lwjgl.vulkan.VkRayTracingShaderGroupCreateInfoKHR
import org.lwjgl.vulkan.VkShaderModuleCreateInfo
import org.lwjgl.vulkan.VkStridedDeviceAddressRegionKHR
import org.lwjgl.vulkan.VkSubmitInfo

/**
 * The ray-tracing setup of the voxel renderer: the pipeline with its raygen, miss, closest-hit and
 * intersection shaders and their binding table, the command buffers that trace each frame, the
 * bottom-level structures of the models, and the buffers, addresses and submissions the structure
 * builds need. setupRaytracingBom runs first; allocator, size and framebuffer are set by the
 * extension.
 */
object RtBom {

    /**
     * setupRaytracingBom also assigns it; every buffer made here and in
     * createBottomLevelAccelerationStructure comes from it, and as a lateinit, reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var allocator: VmaAllocator
    lateinit var size: Int2
    /**
     * Indexed by frame: createRayTracingCommandBuffers pairs image i with descriptor set i, and
     * createSyncObjects keeps as many free fences as this has entries, so it must have at least as
     * many entries as there are frame descriptor sets.
     */
    lateinit var framebuffer: Array<SwapchainBuffer>
    /**
     * render indexes it by frame; createRayTracingCommandBuffers frees the handles listed here
     * from commandPool, and destroyRaytracingBom empties it once the pools are gone.
     */
    var commandBuffers: List<CommandBuffer> = listOf()
    /**
     * Pool for one-time structure-build command buffers; each is freed by its submission's
     * completion action. NULL until setup.
     */
    var commandPoolTransient: Long = NULL
    /**
     * Read by pool creation, the scratch buffer alignment and the binding table layout, so
     * setupRaytracingBom fills it before any of those.
     */
    lateinit var deviceAndQueueFamilies: DeviceAndQueueFamilies

    private lateinit var device: Device
    private lateinit var queue: Queue
    /**
     * Created with the reset flag; the per-frame trace command buffers are allocated from it and
     * freed back to it.
     */
    private var commandPool: Long = NULL
    private var pipelineLayout: Long = NULL
    private var pipeline: Long = NULL
    /**
     * Holds the three shader group handles; the three regions below are device addresses into it.
     */
    private lateinit var shaderBindingTable: GpuBuffer
    private lateinit var raygenRegion: Region
    private lateinit var missRegion: Region
    private lateinit var hitRegion: Region

    /** Fences ready for the next submission, and those of submissions still running. */
    private val freeFences = ArrayDeque<Fence>()
    /**
     * A fence moves from freeFences into this map when submitCommandBuffer submits with it, and
     * back to freeFences once processFinishedFences sees it signalled, so between calls it sits in
     * exactly one of the two.
     */
    private val waitingFenceActions = mutableMapOf<Fence, () -> Unit>()

    /**
     * The queue family the work runs on and the properties of the device that the pipeline and the
     * structure builds follow.
     */
    class DeviceAndQueueFamilies(
        val queueFamilyIndex: Int,
        val shaderGroupHandleSize: Int,
        val shaderGroupHandleAlignment: Int,
        val shaderGroupBaseAlignment: Int,
        val minAccelerationStructureScratchOffsetAlignment: Long,
    )

    /**
     * An acceleration structure and the buffer that holds it.
     */
    class AccelerationStructure(val accelerationStructure: Long, private val buffer: GpuBuffer) {
        // The structure is destroyed before its buffer because it lives in that buffer's memory;
        // the device must be done with both.
        fun destroy() {
            vkDestroyAccelerationStructureKHR(device.handle, accelerationStructure, null)
            buffer.destroy()
        }
    }

    /** A part of the shader binding table, as vkCmdTraceRaysKHR takes it. */
    private class Region(val deviceAddress: Long, val stride: Long, val size: Long)

    /**
     * Order matters: the device properties must exist before the pools read their queue family,
     * the layout before the pipeline that uses it, and the pipeline before its group handles are
     * copied into the binding table.
     */
    fun setupRaytracingBom(
        gpu: Gpu,
        device: Device,
        queueFamilies: QueueFamilyIndices,
        queue: Queue,
        allocator: VmaAllocator,
        transferQueue: TransferQueue,
        frameSetLayout: Long,
        globalSetLayout: Long,
    ) = stackPush().use { stack ->
        this.device = device
        this.queue = queue
        this.allocator = allocator
        deviceAndQueueFamilies = deviceAndQueueFamilies(stack, gpu, queueFamilies)
        /**
         * The reset flag lets single frame buffers be freed and re-recorded; the transient flag
         * marks the pool for short-lived one-shot builds.
         */
        commandPool = createCommandPool(stack, VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
        commandPoolTransient = createCommandPool(stack, VK_COMMAND_POOL_CREATE_TRANSIENT_BIT)
        pipelineLayout = createPipelineLayout(stack, frameSetLayout, globalSetLayout)
        pipeline = createRayTracingPipeline(stack)
        createShaderBindingTable(stack)
    }

    /**
     * One command buffer per frame descriptor set, each tracing one ray per pixel of [size] into
     * the frame's swapchain image and leaving the image ready to be drawn over. The buffers of the
     * previous swapchain are freed.
     */
    fun createRayTracingCommandBuffers(
        size: Int2,
        frameDescriptorSets: LongArray?,
        globalDescriptorSet: Long,
    ): List<CommandBuffer> = stackPush().use { stack ->
        commandBuffers.forEach { VK13.vkFreeCommandBuffers(device.handle, commandPool, it.handle) }
        // The !! throws when no sets are given; set i is paired with framebuffer image i, so
        // framebuffer needs an entry for every set.
        frameDescriptorSets!!.mapIndexed { index, frameDescriptorSet ->
            val commandBuffer = createCommandBuffer(commandPool, 0)
            val image = framebuffer[index].image
            // Moves the swapchain image to GENERAL so the ray tracing shaders can write it as a
            // storage image; UNDEFINED as the old layout lets earlier contents be discarded, and
            // the zero source mask reflects that no earlier access is waited for.
            imageBarrier(
                stack, commandBuffer, image,
                VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_GENERAL,
                0, VK_ACCESS_SHADER_WRITE_BIT,
                VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR
            )
            VK13.vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_RAY_TRACING_KHR, pipeline)
            // Binds the two sets as set 0 and set 1 with no dynamic offsets, in the order
            // createPipelineLayout gave their layouts.
            VK13.vkCmdBindDescriptorSets(
                commandBuffer,
                VK_PIPELINE_BIND_POINT_RAY_TRACING_KHR,
                pipelineLayout,
                0,
                stack.longs(frameDescriptorSet, globalDescriptorSet),
                null
            )
            // The callable region is left zeroed since the pipeline has no callable shaders. The
            // launch is size.x by size.y by 1, one raygen invocation per pixel: a 1920 by 1080
            // size gives 2,073,600 invocations.
            vkCmdTraceRaysKHR(
                commandBuffer,
                region(stack, raygenRegion),
                region(stack, missRegion),
                region(stack, hitRegion),
                VkStridedDeviceAddressRegionKHR.calloc(stack),
                size.x,
                size.y,
                1
            )
            // Hands the image to colour attachment use, making the shader writes visible to a
            // later pass that reads and writes it as an attachment.
            imageBarrier(
                stack, commandBuffer, image,
                VK_IMAGE_LAYOUT_GENERAL, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL,
                VK_ACCESS_SHADER_WRITE_BIT, VK_ACCESS_COLOR_ATTACHMENT_READ_BIT or VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT,
                VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR, VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
            )
            VKUtil._CHECK_(VK13.vkEndCommandBuffer(commandBuffer), "Failed to record ray tracing command buffer")
            CommandBuffer(bottomArena(), commandBuffer)
        }
    }

    /**
     * Keeps a fence ready for each framebuffer, so the structure build that each frame submits
     * does not have to create one.
     */
    fun createSyncObjects() {
        // Only tops up: fences already free are kept, so calling again after the swapchain grows
        // adds the difference; 2 free fences and 3 framebuffer entries create 1 more.
        while (freeFences.size < framebuffer.size) {
            freeFences += createFence()
        }
    }

    /**
     * The frame's ray tracing commands, recorded by createRayTracingCommandBuffers. The submissions
     * that have finished by now release what they used first.
     */
    fun render(frameIndex: Int, time: Float): CommandBuffer {
        // Polled without waiting: a fence that has not signalled yet is left for a later frame.
        processFinishedFences()
        // frameIndex must be below commandBuffers.size, or this throws IndexOutOfBoundsException.
        return commandBuffers[frameIndex]
    }

    /**
     * The device must be idle: every submission has finished.
     */
    fun destroyRaytracingBom() {
        // With the device idle every fence has signalled, so each pending cleanup runs here while
        // the transient pool still exists for its vkFreeCommandBuffers call.
        processFinishedFences()
        (freeFences + waitingFenceActions.keys).forEach(Fence::destroy)
        freeFences.clear()
        waitingFenceActions.clear()
        shaderBindingTable.destroy()
        VK13.vkDestroyPipeline(device.handle, pipeline, null)
        VK13.vkDestroyPipelineLayout(device.handle, pipelineLayout, null)
        // Destroying the pools frees the command buffers allocated from them.
        VK13.vkDestroyCommandPool(device.handle, commandPool, null)
        VK13.vkDestroyCommandPool(device.handle, commandPoolTransient, null)
        // Cleared so that a later createRayTracingCommandBuffers does not try to free handles from
        // a destroyed pool.
        commandBuffers = listOf()
    }

    /**
     * One box per brick: brick (x, y, z) spans voxels 4x to 4x + 4 on each axis, and the model is
     * moved by half its size so that its centre sits at the origin. The intersection shader places
     * the bricks the same way. The caller hands the buffer to createBottomLevelAccelerationStructure,
     * which frees it.
     */
    fun createBrickBounds(bricks: List<UByte3>, modelSize: UByte3): VkAabbPositionsKHR.Buffer {
        // Integer halves: a 16-voxel axis gives 8, and both 10 and 11 give 5, so an odd size sits
        // half a voxel off the origin.
        val centre = modelSize.toInt3().let { Triple(it.x / 2, it.y / 2, it.z / 2) }
        // calloc without a stack puts this on the heap, so it outlives this call until
        // createBottomLevelAccelerationStructure frees it; an empty brick list gives a zero-length
        // buffer.
        val bounds = VkAabbPositionsKHR.calloc(bricks.size)
        bricks.forEachIndexed { index, brick ->
            val minX = (brick.x.toInt() * 4 - centre.first).toFloat()
            val minY = (brick.y.toInt() * 4 - centre.second).toFloat()
            val minZ = (brick.z.toInt() * 4 - centre.third).toFloat()
            bounds[index]
                .minX(minX).minY(minY).minZ(minZ)
                .maxX(minX + 4f).maxY(minY + 4f).maxZ(minZ + 4f)
        }
        // The buffer's position is 0 and its remaining count is bricks.size, which the build takes
        // as its primitive count.
        return bounds
    }

    /**
     * Builds a structure of one box primitive per bound, in the order of [bounds], so primitive i
     * is brick i of the model. The build is submitted, and later work on the queue sees it done.
     */
    fun createBottomLevelAccelerationStructure(bounds: VkAabbPositionsKHR.Buffer): AccelerationStructure =
        stackPush().use { stack ->
            val count = bounds.remaining()
            // Each box is six floats, 24 bytes, so 100 bricks upload 2400 bytes.
            val byteSize = count * VkAabbPositionsKHR.SIZEOF
            // Host-visible upload buffer read by the build through its device address; shader
            // device address usage is passed here because createGpuBuffer, unlike createBuffer,
            // does not add it.
            val boundsBuffer = createGpuBuffer(
                allocator,
                byteSize,
                VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR or VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
            )
            // The memory is host coherent, so the copy needs no flush before submission; bounds is
            // freed right after, and the caller must not touch it again.
            memCopy(bounds.address(), boundsBuffer.map(), byteSize.toLong())
            bounds.free()

            // Only what the size query reads is set here; scratch data and destination are filled
            // in once their buffers exist. The zeroed mode field means a fresh build rather than
            // an update.
            val buildInfo = VkAccelerationStructureBuildGeometryInfoKHR.calloc(1, stack)
                .`sType$Default`()
                .type(VK_ACCELERATION_STRUCTURE_TYPE_BOTTOM_LEVEL_KHR)
                .flags(VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR)
                .pGeometries(
                    VkAccelerationStructureGeometryKHR.calloc(1, stack)
                        .`sType$Default`()
                        .geometryType(VK_GEOMETRY_TYPE_AABBS_KHR)
                        .geometry(
                            VkAccelerationStructureGeometryDataKHR.calloc(stack)
                                .aabbs(
                                    VkAccelerationStructureGeometryAabbsDataKHR.calloc(stack)
                                        .`sType$Default`()
                                        .data(deviceAddressConst(stack, boundsBuffer.buffer, 8))
                                        .stride(VkAabbPositionsKHR.SIZEOF.toLong())
                                )
                        )
                        .flags(VK_GEOMETRY_OPAQUE_BIT_KHR)
                )
                .geometryCount(1)

            val buildSizesInfo = VkAccelerationStructureBuildSizesInfoKHR.calloc(stack)
                .`sType$Default`()
            // The sizes depend on this geometry description and the maximum primitive count given
            // here, count, so the build below must use no more primitives than that.
            vkGetAccelerationStructureBuildSizesKHR(
                device.handle,
                VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR,
                buildInfo[0],
                stack.ints(count),
                buildSizesInfo
            )

            // Vulkan requires an acceleration structure's offset within its buffer to be a
            // multiple of 256; createBuffer also adds device address usage.
            val accelerationStructureBuffer = createBuffer(
                VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_STORAGE_BIT_KHR,
                buildSizesInfo.accelerationStructureSize(),
                256
            )
            val pAccelerationStructure = stack.mallocLong(1)
            // The structure takes the whole returned size at offset 0 of that buffer.
            VKUtil._CHECK_(
                vkCreateAccelerationStructureKHR(
                    device.handle,
                    VkAccelerationStructureCreateInfoKHR.calloc(stack)
                        .`sType$Default`()
                        .type(VK_ACCELERATION_STRUCTURE_TYPE_BOTTOM_LEVEL_KHR)
                        .size(buildSizesInfo.accelerationStructureSize())
                        .buffer(accelerationStructureBuffer.buffer),
                    null,
                    pAccelerationStructure
                ),
                "Failed to create bottom-level acceleration structure"
            )

            // Scratch is needed only while the build runs and is destroyed by the completion
            // action; its address must be a multiple of
            // minAccelerationStructureScratchOffsetAlignment.
            val scratchBuffer = createBuffer(
                VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT or VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
                buildSizesInfo.buildScratchSize(),
                deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
            )
            buildInfo
                .scratchData(
                    deviceAddress(
                        stack,
                        scratchBuffer.buffer,
                        deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
                    )
                )
                .dstAccelerationStructure(pAccelerationStructure[0])

            // A one-time buffer from the transient pool, begun here and ended by
            // submitCommandBuffer.
            val cmdBuf = createCommandBuffer(commandPoolTransient, VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)
            // One build range of count primitives from offset 0, matching the maximum count given
            // to the size query.
            vkCmdBuildAccelerationStructuresKHR(
                cmdBuf,
                buildInfo,
                VKUtil.pointersOfElements(
                    stack,
                    VkAccelerationStructureBuildRangeInfoKHR.calloc(1, stack).primitiveCount(count)
                )
            )
            // Top-level builds and rays submitted later read the finished structure.
            VK13.vkCmdPipelineBarrier(
                cmdBuf,
                VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR,
                VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR or VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR,
                0,
                VkMemoryBarrier.calloc(1, stack)
                    .`sType$Default`()
                    .srcAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR)
                    .dstAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR),
                null,
                null
            )
            // The build runs asynchronously: the command, scratch and bounds buffers stay alive
            // until a render or destroyRaytracingBom sees the fence signalled, because freeing
            // them earlier would pull memory from under the running build.
            submitCommandBuffer(cmdBuf) {
                VK13.vkFreeCommandBuffers(device.handle, commandPoolTransient, cmdBuf)
                scratchBuffer.destroy()
                boundsBuffer.destroy()
            }
            // Returned as soon as the build is submitted; later work on the same queue is ordered
            // after it by the barrier above.
            AccelerationStructure(pAccelerationStructure[0], accelerationStructureBuffer)
        }

    /**
     * A device-local buffer of [size] bytes whose device address is a multiple of [alignment].
     */
    fun createBuffer(usage: Int, size: Long, alignment: Long): GpuBuffer = stackPush().use { stack ->
        val allocationCreateInfo = VmaAllocationCreateInfo.calloc(stack)
            .usage(VMA_MEMORY_USAGE_AUTO)
        // With AUTO usage and no host-access flag, VMA picks memory for device use and the
        // allocation is not meant to be mapped.
        createBuffer(stack, usage, size, alignment, allocationCreateInfo)
    }

    /**
     * Allocated on the caller's stack, so the result is valid only until that caller's stackPush
     * block ends.
     */
    fun deviceAddress(stack: MemoryStack, buffer: Long, alignment: Long): VkDeviceOrHostAddressKHR =
        VkDeviceOrHostAddressKHR.malloc(stack)
            .deviceAddress(StackArena(stack).bufferAddress(device, buffer, alignment))

    /**
     * Const variant for read-only build inputs such as the box data; like deviceAddress, it lives
     * on the caller's stack.
     */
    fun deviceAddressConst(stack: MemoryStack, buffer: Long, alignment: Long): VkDeviceOrHostAddressConstKHR =
        StackArena(stack).deviceOrHostAddressConst(device, buffer, alignment)

    /**
     * A primary command buffer from [pool], begun with [beginFlags].
     */
    fun createCommandBuffer(pool: Long, beginFlags: Int): VkCommandBuffer = stackPush().use { stack ->
        val pCommandBuffer = stack.mallocPointer(1)
        VKUtil._CHECK_(
            VK13.vkAllocateCommandBuffers(
                device.handle,
                VkCommandBufferAllocateInfo.calloc(stack)
                    .`sType$Default`()
                    .commandPool(pool)
                    .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                    .commandBufferCount(1),
                pCommandBuffer
            ),
            "Failed to allocate command buffer"
        )
        // The device is passed with the handle so LWJGL can find the device-level function
        // pointers for the commands recorded into it.
        val commandBuffer = VkCommandBuffer(pCommandBuffer[0], device.handle)
        VKUtil._CHECK_(
            VK13.vkBeginCommandBuffer(
                commandBuffer,
                VkCommandBufferBeginInfo.calloc(stack)
                    .`sType$Default`()
                    .flags(beginFlags)
            ),
            "Failed to begin command buffer"
        )
        commandBuffer
    }

    /**
     * Ends and submits [commandBuffer] with a fence; [afterComplete] runs on the first render after
     * the fence signals, so it may free what the commands used.
     */
    fun submitCommandBuffer(commandBuffer: VkCommandBuffer, afterComplete: () -> Unit) = stackPush().use { stack ->
        VKUtil._CHECK_(VK13.vkEndCommandBuffer(commandBuffer), "Failed to end command buffer")
        // Reuses a free fence when there is one and creates one otherwise; either way it goes into
        // the waiting map below.
        val fence = freeFences.removeFirstOrNull() ?: createFence()
        queue.submit(
            VkSubmitInfo.calloc(stack)
                .`sType$Default`()
                .pCommandBuffers(stack.pointers(commandBuffer)),
            fence
        )
        // A fence taken from freeFences or newly made is never already a key here, so no pending
        // action is overwritten.
        waitingFenceActions[fence] = afterComplete
    }

    private fun processFinishedFences() {
        // Iterates over a copy, since entries are removed inside the loop and removing from the
        // live entry set while iterating it would throw ConcurrentModificationException.
        for ((fence, action) in waitingFenceActions.entries.toTypedArray()) {
            // Any status other than VK_SUCCESS leaves the entry waiting for a later call.
            if (fence.status == VK_SUCCESS) {
                waitingFenceActions.remove(fence)
                // Reset before going back to the free list, since a submission needs an
                // unsignalled fence.
                fence.reset()
                freeFences += fence
                action()
            }
        }
    }

    private fun createFence(): Fence = stackPush().use { stack ->
        device.createFence(VkFenceCreateInfo.calloc(stack).`sType$Default`())
    }

    /**
     * Adds shader device address usage to whatever usage it is given; vmaCreateBufferWithAlignment
     * places the allocation at a multiple of alignment.
     */
    private fun createBuffer(
        stack: MemoryStack,
        usage: Int,
        size: Long,
        alignment: Long,
        allocationCreateInfo: VmaAllocationCreateInfo,
    ): GpuBuffer {
        val pBuffer = stack.mallocLong(1)
        val pAllocation = stack.mallocPointer(1)
        VKUtil._CHECK_(
            vmaCreateBufferWithAlignment(
                allocator.handle,
                VkBufferCreateInfo.calloc(stack)
                    .`sType$Default`()
                    .size(size)
                    .usage(usage or VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT),
                allocationCreateInfo,
                alignment,
                pBuffer,
                pAllocation,
                null
            ),
            "Failed to create buffer"
        )
        return GpuBuffer(allocator, allocator.handle, pBuffer[0], pAllocation[0])
    }

    private fun deviceAndQueueFamilies(
        stack: MemoryStack,
        gpu: Gpu,
        queueFamilies: QueueFamilyIndices
    ): DeviceAndQueueFamilies {
        // Both property structs are chained into one query; each pNext call prepends, giving a
        // chain of properties2, then acceleration structure, then ray tracing properties, and the
        // driver fills both in one call.
        val rayTracingProperties = VkPhysicalDeviceRayTracingPipelinePropertiesKHR.calloc(stack)
            .`sType$Default`()
        val accelerationStructureProperties = VkPhysicalDeviceAccelerationStructurePropertiesKHR.calloc(stack)
            .`sType$Default`()
        VK13.vkGetPhysicalDeviceProperties2(
            gpu.physicalDevice,
            VkPhysicalDeviceProperties2.calloc(stack)
                .`sType$Default`()
                .pNext(rayTracingProperties)
                .pNext(accelerationStructureProperties)
        )
        // Traces and builds alike run on the main graphics queue family; the scratch alignment is
        // widened to Long because the buffer and address helpers take alignments as Long.
        return DeviceAndQueueFamilies(
            queueFamilies.graphicsMain.index,
            rayTracingProperties.shaderGroupHandleSize(),
            rayTracingProperties.shaderGroupHandleAlignment(),
            rayTracingProperties.shaderGroupBaseAlignment(),
            accelerationStructureProperties.minAccelerationStructureScratchOffsetAlignment().toLong(),
        )
    }

    private fun createCommandPool(stack: MemoryStack, flags: Int): Long {
        val pCommandPool = stack.mallocLong(1)
        VKUtil._CHECK_(
            VK13.vkCreateCommandPool(
                device.handle,
                VkCommandPoolCreateInfo.calloc(stack)
                    .`sType$Default`()
                    .flags(flags)
                    .queueFamilyIndex(deviceAndQueueFamilies.queueFamilyIndex),
                null,
                pCommandPool
            ),
            "Failed to create command pool"
        )
        return pCommandPool[0]
    }

    /**
     * Set 0 holds the frame's resources and set 1 the ones all frames share.
     */
    private fun createPipelineLayout(stack: MemoryStack, frameSetLayout: Long, globalSetLayout: Long): Long {
        val pPipelineLayout = stack.mallocLong(1)
        VKUtil._CHECK_(
            VK13.vkCreatePipelineLayout(
                device.handle,
                VkPipelineLayoutCreateInfo.calloc(stack)
                    .`sType$Default`()
                    .pSetLayouts(stack.longs(frameSetLayout, globalSetLayout)),
                null,
                pPipelineLayout
            ),
            "Failed to create ray tracing pipeline layout"
        )
        return pPipelineLayout[0]
    }

    /**
     * Shader groups: 0 raygen, 1 miss, 2 the bricks' hit group of closest hit and intersection.
     * Bounces are traced from raygen, so rays are never traced from a hit.
     */
    private fun createRayTracingPipeline(stack: MemoryStack): Long {
        // List order is the shader index the groups refer to: 0 raygen, 1 miss, 2 closest hit, 3
        // intersection.
        val shaders = listOf(
            Triple("raygen.rgen", shaderc_raygen_shader, VK_SHADER_STAGE_RAYGEN_BIT_KHR),
            Triple("miss.rmiss", shaderc_miss_shader, VK_SHADER_STAGE_MISS_BIT_KHR),
            Triple("closesthit.rchit", shaderc_closesthit_shader, VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR),
            Triple("intersection.rint", shaderc_intersection_shader, VK_SHADER_STAGE_INTERSECTION_BIT_KHR),
        )
        // The modules are needed only until the pipeline is created, and are destroyed after it.
        val modules = shaders.map { (name, kind, _) -> createShaderModule(stack, name, kind) }
        val stages = VkPipelineShaderStageCreateInfo.calloc(shaders.size, stack)
        shaders.forEachIndexed { index, (_, _, stage) ->
            stages[index]
                .`sType$Default`()
                .stage(stage)
                .module(modules[index])
                .pName(stack.UTF8("main"))
        }
        // Three groups: the binding table copies exactly this many handles.
        val groups = VkRayTracingShaderGroupCreateInfoKHR.calloc(3, stack)
        groups[0].general(0)
        groups[1].general(1)
        // A procedural hit group: the intersection shader reports hits against each box, and the
        // closest-hit shader shades the nearest one.
        groups[2]
            .`sType$Default`()
            .type(VK_RAY_TRACING_SHADER_GROUP_TYPE_PROCEDURAL_HIT_GROUP_KHR)
            .generalShader(VK_SHADER_UNUSED_KHR)
            .closestHitShader(2)
            .anyHitShader(VK_SHADER_UNUSED_KHR)
            .intersectionShader(3)

        val pPipeline = stack.mallocLong(1)
        // No deferred operation and no pipeline cache (the two NULLs); a recursion depth of 1 lets
        // only raygen call traceRay.
        VKUtil._CHECK_(
            vkCreateRayTracingPipelinesKHR(
                device.handle,
                NULL,
                NULL,
                VkRayTracingPipelineCreateInfoKHR.calloc(1, stack)
                    .`sType$Default`()
                    .pStages(stages)
                    .pGroups(groups)
                    .maxPipelineRayRecursionDepth(1)
                    .layout(pipelineLayout),
                null,
                pPipeline
            ),
            "Failed to create ray tracing pipeline"
        )
        // Vulkan lets shader modules be destroyed once the pipelines built from them exist.
        modules.forEach { VK13.vkDestroyShaderModule(device.handle, it, null) }
        return pPipeline[0]
    }

    /**
     * A general group must mark the other three shader indices VK_SHADER_UNUSED_KHR; calloc's zero
     * would instead name shader 0.
     */
    private fun VkRayTracingShaderGroupCreateInfoKHR.general(shader: Int) = this
        .`sType$Default`()
        .type(VK_RAY_TRACING_SHADER_GROUP_TYPE_GENERAL_KHR)
        .generalShader(shader)
        .closestHitShader(VK_SHADER_UNUSED_KHR)
        .anyHitShader(VK_SHADER_UNUSED_KHR)
        .intersectionShader(VK_SHADER_UNUSED_KHR)

    /**
     * Compiles the GLSL resource /voxels/[name] to SPIR-V 1.5 (Vulkan 1.2), as ray tracing needs at
     * least SPIR-V 1.4.
     */
    private fun createShaderModule(stack: MemoryStack, name: String, kind: Int): Long {
        // The !! throws NullPointerException when the resource is missing; Kotlin's
        // String(ByteArray) decodes the bytes as UTF-8.
        val source = RtBom::class.java.getResourceAsStream("/voxels/$name")!!.use { String(it.readBytes()) }
        val compiler = shaderc_compiler_initialize()
        val options = shaderc_compile_options_initialize()
        shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2)
        // name is the file name shown in compile errors and "main" the entry point, matching the
        // pName given to each stage.
        val result = shaderc_compile_into_spv(compiler, source, kind, name, "main", options)
        // The finally releases the result, options and compiler whether compilation and module
        // creation succeed or throw.
        try {
            check(shaderc_result_get_compilation_status(result) == shaderc_compilation_status_success) {
                "Failed to compile $name: ${shaderc_result_get_error_message(result)}"
            }
            // The bytes belong to result, so the module is made before the finally releases it.
            val code: ByteBuffer = shaderc_result_get_bytes(result)!!
            val pShaderModule = stack.mallocLong(1)
            VKUtil._CHECK_(
                VK13.vkCreateShaderModule(
                    device.handle,
                    VkShaderModuleCreateInfo.calloc(stack)
                        .`sType$Default`()
                        .pCode(code),
                    null,
                    pShaderModule
                ),
                "Failed to create shader module $name"
            )
            return pShaderModule[0]
        } finally {
            shaderc_result_release(result)
            shaderc_compile_options_release(options)
            shaderc_compiler_release(compiler)
        }
    }

    /**
     * The raygen, miss and hit regions hold one handle each, every region starting at a multiple
     * of the base alignment.
     */
    private fun createShaderBindingTable(stack: MemoryStack) {
        val handleSize = deviceAndQueueFamilies.shaderGroupHandleSize
        val baseAlignment = deviceAndQueueFamilies.shaderGroupBaseAlignment.toLong()
        val handleStride = alignUp(handleSize.toLong(), deviceAndQueueFamilies.shaderGroupHandleAlignment.toLong())
        // Example with handle size 32, handle alignment 32 and base alignment 64: handleStride is
        // 32, regionSize is 64, the table is 192 bytes, and the raygen, miss and hit regions start
        // at 0, 64 and 128.
        val regionSize = alignUp(handleStride, baseAlignment)
        val groupCount = 3

        // Handles come back tightly packed, handleSize bytes apart, unlike the aligned layout of
        // the table.
        val handles = stack.malloc(groupCount * handleSize)
        VKUtil._CHECK_(
            vkGetRayTracingShaderGroupHandlesKHR(device.handle, pipeline, 0, groupCount, handles),
            "Failed to get shader group handles"
        )
        // Host-writable so the handles can be copied in; the base alignment puts the first region
        // on a valid boundary.
        shaderBindingTable = createBuffer(
            stack,
            VK_BUFFER_USAGE_SHADER_BINDING_TABLE_BIT_KHR,
            regionSize * groupCount,
            baseAlignment,
            VmaAllocationCreateInfo.calloc(stack)
                .usage(VMA_MEMORY_USAGE_AUTO)
                .flags(VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT)
        )
        // Copies handle i to the start of region i; the rest of each region stays unwritten.
        shaderBindingTable.map { address ->
            repeat(groupCount) { group ->
                memCopy(
                    memAddress(handles) + group * handleSize,
                    address + group * regionSize,
                    handleSize.toLong()
                )
            }
        }
        // Flushes the written range, which matters when VMA has picked memory that is not host
        // coherent.
        shaderBindingTable.flush(0, regionSize * groupCount)
        val address = StackArena(stack).bufferAddress(device, shaderBindingTable.buffer, baseAlignment)
        // Vulkan requires the raygen region's size to equal its stride, so both are regionSize.
        raygenRegion = Region(address, regionSize, regionSize)
        // Miss and hit records step by handleStride; each region holds one record within
        // regionSize bytes.
        missRegion = Region(address + regionSize, handleStride, regionSize)
        hitRegion = Region(address + 2 * regionSize, handleStride, regionSize)
    }

    /**
     * Allocated on the caller's stack, valid for the vkCmdTraceRaysKHR call made in the same
     * block.
     */
    private fun region(stack: MemoryStack, region: Region) = VkStridedDeviceAddressRegionKHR.calloc(stack)
        .deviceAddress(region.deviceAddress)
        .stride(region.stride)
        .size(region.size)

    private fun imageBarrier(
        stack: MemoryStack,
        commandBuffer: VkCommandBuffer,
        image: Long,
        oldLayout: Int,
        newLayout: Int,
        srcAccessMask: Int,
        dstAccessMask: Int,
        srcStageMask: Int,
        dstStageMask: Int,
    ) {
        val barrier = VkImageMemoryBarrier.calloc(1, stack)
            .`sType$Default`()
            .srcAccessMask(srcAccessMask)
            .dstAccessMask(dstAccessMask)
            .oldLayout(oldLayout)
            .newLayout(newLayout)
            .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .image(image)
        // Covers only mip level 0 and array layer 0 of the colour aspect.
        barrier.subresourceRange()
            .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
            .baseMipLevel(0).levelCount(1)
            .baseArrayLayer(0).layerCount(1)
        // No dependency flags, and no memory or buffer barriers besides the one image barrier.
        VK13.vkCmdPipelineBarrier(commandBuffer, srcStageMask, dstStageMask, 0, null, null, barrier)
    }

    /**
     * Rounds up to a multiple of alignment: 40 with alignment 32 gives (40 + 31) / 32 * 32 = 64,
     * while 32 stays 32; an alignment of zero throws ArithmeticException.
     */
    private fun alignUp(value: Long, alignment: Long) = (value + alignment - 1) / alignment * alignment
}
