/*
 * Builds and rebuilds a Vulkan top-level ray-tracing acceleration structure from an array of
 * bottom-level structures and a matching array of transforms. createTopLevelAccelerationStructure
 * allocates the structure's storage, sized for at least MAX_VOXEL_INSTANCES instances, creates the
 * handle, records a first build and wraps the result in TopLevelSpatialStructure; update later
 * rebuilds into that same handle. Both paths follow the same steps: write one instance record per
 * bottom-level structure into mapped memory, query build sizes, make a scratch buffer, record the
 * build between two pipeline barriers on a transient command buffer, and submit it with a cleanup
 * block for the temporary buffers. destroy releases the handle and then its storage.
 */
package io.landedor.graphics.voxels

import dev.romainguy.kotlin.math.Mat4
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_TYPE_TOP_LEVEL_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_STORAGE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_INSTANCE_FORCE_OPAQUE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_OPAQUE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_TYPE_INSTANCES_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkCmdBuildAccelerationStructuresKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkCreateAccelerationStructureKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkDestroyAccelerationStructureKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkGetAccelerationStructureBuildSizesKHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkGetAccelerationStructureDeviceAddressKHR
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR
import org.lwjgl.vulkan.VK10.VK_ACCESS_SHADER_READ_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_TRANSFER_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_TRANSFER_BIT
import org.lwjgl.vulkan.VK12.VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkAccelerationStructureInstanceKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildGeometryInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildRangeInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureBuildSizesInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureCreateInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureDeviceAddressInfoKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryDataKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryInstancesDataKHR
import org.lwjgl.vulkan.VkAccelerationStructureGeometryKHR
import org.lwjgl.vulkan.VkMemoryBarrier
import org.lwjgl.vulkan.VkTransformMatrixKHR
import io.landedor.graphics.voxels.specific.createGpuBuffer
import unnamed.RtBom
import unnamed.VKUtil

/**
 * Owns one top-level structure handle together with the buffer that stores it; the allocator is
 * kept so update can create its temporary instance buffers. Instances come from
 * createTopLevelAccelerationStructure.
 */
public class TopLevelSpatialStructure(
    private val device: Device,
    public val handle: Long,
    private val gpuBuffer: GpuBuffer,
    private val allocator: VmaAllocator
) {
    /**
     * blas and transforms are matched by index, so transforms must have at least blas.size
     * entries. The new build writes into the existing handle, whose storage was sized for
     * MAX_VOXEL_INSTANCES instances when it was created.
     */
    public fun update(blas: Array<RtBom.AccelerationStructure>, transforms: Array<Mat4>) {
        // Every struct taken from stack is released when use returns, which is after the build is
        // recorded; Vulkan reads these host-side parameters at record time.
        MemoryStack.stackPush().use { stack ->
            val instances = createGpuBuffer(
                allocator,
                VkAccelerationStructureInstanceKHR.SIZEOF * blas.size,
                VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR or VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
            )

            // Views the memory returned by instances.map() as blas.size instance records of 64
            // bytes each; for 4 bottom-level structures that is 256 bytes.
            val instanceBuffer = VkAccelerationStructureInstanceKHR.create(
                instances.map(),
                blas.size
            )

            // Record i refers to blas[i] and takes transforms[i], so a transforms array shorter
            // than blas fails with an index error here, before the build is recorded.
            for (i in blas.indices) {
                // An instance refers to its bottom-level structure by device address rather than
                // by handle, so the address is queried for each one.
                val blasDeviceAddress = vkGetAccelerationStructureDeviceAddressKHR(
                    device.handle,
                    VkAccelerationStructureDeviceAddressInfoKHR.calloc(stack)
                        .`sType$Default`()
                        .accelerationStructure(blas[i].accelerationStructure)
                )

                // Only the first 12 of the 16 floats are used: Vulkan's instance transform is a
                // 3x4 matrix, so the last four floats of the array are dropped.
                val modelToWorld = transforms[i].toFloatArray()
                val matrix = stack.mallocFloat(12)
                matrix.put(modelToWorld, 0, 12)
                // flip sets the limit to 12 and the position to 0, so the matrix setter below
                // copies exactly these 12 floats from the start.
                matrix.flip()

                // position(i) selects record i, and the setters that follow write into that
                // record. 0.inv() is -1, whose low eight bits give a mask of 0xFF, so every ray
                // cull mask matches.
                instanceBuffer.position(i)
                    .instanceShaderBindingTableRecordOffset(0)
                    .accelerationStructureReference(blasDeviceAddress)
                    .mask(0.inv())
                    .flags(VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR or VK_GEOMETRY_INSTANCE_FORCE_OPAQUE_BIT_KHR)
                    .transform(
                        VkTransformMatrixKHR.calloc(stack)
                            .matrix(matrix)
                    )
            }

            // Resets only the Java view's position; the build reads the records through the
            // buffer's device address.
            instanceBuffer.rewind()
            // A single geometry of type instances whose data is the instance buffer's device
            // address. The build mode is left at zero by calloc, which is a full build, so the old
            // contents of handle are replaced rather than refitted.
            val pInfos = VkAccelerationStructureBuildGeometryInfoKHR.calloc(1, stack)
                .`sType$Default`()
                .type(VK_ACCELERATION_STRUCTURE_TYPE_TOP_LEVEL_KHR)
                .flags(VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR)
                .pGeometries(
                    VkAccelerationStructureGeometryKHR.calloc(1, stack)
                        .`sType$Default`()
                        .geometryType(VK_GEOMETRY_TYPE_INSTANCES_KHR)
                        .geometry(
                            VkAccelerationStructureGeometryDataKHR.calloc(stack)
                                .instances(
                                    VkAccelerationStructureGeometryInstancesDataKHR.calloc(stack)
                                        .`sType$Default`()
                                        .data(RtBom.deviceAddressConst(stack, instances.buffer, 16))
                                )
                        )
                        .flags(VK_GEOMETRY_OPAQUE_BIT_KHR)
                )
                .geometryCount(1)

            val buildSizesInfo = VkAccelerationStructureBuildSizesInfoKHR.malloc(stack)
                .`sType$Default`()
                .pNext(NULL)
            // Sizes are queried for exactly blas.size instances, so the scratch buffer fits this
            // build; the structure's storage is not resized here and keeps the size it was given
            // at creation.
            vkGetAccelerationStructureBuildSizesKHR(
                device.handle,
                VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR,
                pInfos[0],
                stack.ints(blas.size),
                buildSizesInfo
            )

            // Scratch memory holds intermediate build data; its device address must be a multiple
            // of the device's minAccelerationStructureScratchOffsetAlignment, which is passed here
            // and again when the address is taken.
            val scratchBuffer = RtBom.createBuffer(
                VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT or VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
                buildSizesInfo.buildScratchSize(),
                RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
            )

            // Points the build at the scratch address and at the existing handle as its target;
            // the build overwrites whatever the structure held before.
            pInfos.scratchData(
                RtBom.deviceAddress(
                    stack,
                    scratchBuffer.buffer,
                    RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
                )
            )
                .dstAccelerationStructure(handle)

            // One command buffer from the transient pool is used for this build and is freed in
            // the cleanup block.
            val cmdBuf = RtBom.createCommandBuffer(RtBom.commandPoolTransient, 1)
            // Makes earlier transfer-stage writes available to the build and to ray-tracing
            // shaders before the build starts.
            VK13.vkCmdPipelineBarrier(
                cmdBuf,
                VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR or VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR,
                0,
                VkMemoryBarrier.calloc(1, stack)
                    .`sType$Default`()
                    .srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                    .dstAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR or VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR or VK_ACCESS_SHADER_READ_BIT),
                null,
                null
            )
            // One range whose primitiveCount is blas.size and whose offset is zero from calloc, so
            // the build consumes every written record from the start of the buffer.
            vkCmdBuildAccelerationStructuresKHR(
                cmdBuf,
                pInfos,
                VKUtil.pointersOfElements(
                    stack,
                    VkAccelerationStructureBuildRangeInfoKHR.calloc(
                        1,
                        stack
                    ).primitiveCount(blas.size)
                )
            )
            // Orders the build's writes to the structure before any later ray-tracing shader reads
            // of it.
            VK13.vkCmdPipelineBarrier(
                cmdBuf,
                VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR, VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR,
                0,
                VkMemoryBarrier.calloc(1, stack)
                    .`sType$Default`()
                    .srcAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR)
                    .dstAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR),
                null,
                null
            )

            // Cleanup goes in this block instead of running inline, because the GPU still executes
            // the command buffer and reads the scratch and instance buffers after submission.
            RtBom.submitCommandBuffer(cmdBuf) {
                VK13.vkFreeCommandBuffers(device.handle, RtBom.commandPoolTransient, cmdBuf)
                // The scratch and instance buffers exist only for this build; only handle and
                // gpuBuffer outlive it.
                scratchBuffer.destroy()
                instances.destroy()
            }
        }
    }

    /**
     * Destroys the structure handle first, then releases gpuBuffer, the storage it lives in; the
     * object is not usable afterwards, including by update.
     */
    public fun destroy() {
        vkDestroyAccelerationStructureKHR(device.handle, handle, null)
        gpuBuffer.destroy()
    }
}

/**
 * Builds a top-level structure with one instance per entry in blas. transforms is indexed the
 * same way and must have at least blas.size entries. Returns once the build is submitted, and the
 * build runs on the GPU after that.
 */
public fun createTopLevelAccelerationStructure(
    device: Device,
    allocator: VmaAllocator,
    blas: Array<RtBom.AccelerationStructure>,
    transforms: Array<Mat4>
): TopLevelSpatialStructure = MemoryStack.stackPush().use { stack ->
    val instances = createGpuBuffer(
        allocator,
        VkAccelerationStructureInstanceKHR.SIZEOF * blas.size,
        VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR or VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
    )

    // Records are written through this view of the mapped memory, one per element of blas.
    val instanceBuffer = VkAccelerationStructureInstanceKHR.create(
        instances.map(),
        blas.size
    )

    // Index i ties blas[i], transforms[i] and the custom index together, so shaders can read the
    // instance custom index to tell which bottom-level structure a ray hit.
    for (i in blas.indices) {
        val blasDeviceAddress = vkGetAccelerationStructureDeviceAddressKHR(
            device.handle,
            VkAccelerationStructureDeviceAddressInfoKHR.calloc(stack)
                .`sType$Default`()
                .accelerationStructure(blas[i].accelerationStructure)
        )

        // The first 12 of the Mat4's 16 floats form the 3x4 transform Vulkan takes; the remaining
        // four are dropped.
        val matrix = transforms[i].toFloatArray()
        val matrixFloatBuffer = stack.mallocFloat(12)
        matrixFloatBuffer.put(matrix, 0, 12)
        // flip makes the 12 floats readable from position 0 for the matrix setter.
        matrixFloatBuffer.flip()

        // All mask bits are set, so every ray cull mask hits. Facing culling is off and hits are
        // forced opaque. The mapped memory is not cleared, so the custom index and the binding
        // table offset are written too: every instance uses the one hit group.
        instanceBuffer.position(i)
            .accelerationStructureReference(blasDeviceAddress)
            .instanceCustomIndex(i)
            .instanceShaderBindingTableRecordOffset(0)
            .mask(0.inv())
            .flags(VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR or VK_GEOMETRY_INSTANCE_FORCE_OPAQUE_BIT_KHR)
            .transform(
                VkTransformMatrixKHR.calloc(stack)
                    .matrix(matrixFloatBuffer)
            )
    }
    // Resets only the Java view; the build reads the records by device address.
    instanceBuffer.rewind()

    // The same single instance geometry as in update, but this build fills a newly created handle;
    // the mode left at zero by calloc is a full build.
    val pInfos = VkAccelerationStructureBuildGeometryInfoKHR.calloc(1, stack)
        .`sType$Default`()
        .type(VK_ACCELERATION_STRUCTURE_TYPE_TOP_LEVEL_KHR)
        .flags(VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR)
        .pGeometries(
            VkAccelerationStructureGeometryKHR.calloc(1, stack)
                .`sType$Default`()
                .geometryType(VK_GEOMETRY_TYPE_INSTANCES_KHR)
                .geometry(
                    VkAccelerationStructureGeometryDataKHR.calloc(stack)
                        .instances(
                            VkAccelerationStructureGeometryInstancesDataKHR.calloc(stack)
                                .`sType$Default`()
                                .data(RtBom.deviceAddressConst(stack, instances.buffer, 16))
                        )
                )
                .flags(VK_GEOMETRY_OPAQUE_BIT_KHR)
        )
        .geometryCount(1)

    val buildSizesInfo = VkAccelerationStructureBuildSizesInfoKHR.malloc(stack)
        .`sType$Default`()
        .pNext(NULL)

    // Sizes must be known before the structure buffer and scratch buffer can be created. One
    // primitive counts for each bottom-level structure, and the structure is sized for the most
    // instances a frame holds, so later updates with more instances still fit in it.
    vkGetAccelerationStructureBuildSizesKHR(
        device.handle,
        VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR,
        pInfos[0],
        stack.ints(maxOf(blas.size, MAX_VOXEL_INSTANCES)),
        buildSizesInfo
    )

    // Holds the structure itself; 256 is the alignment Vulkan requires for an acceleration
    // structure's offset within its buffer. Ownership of this buffer passes to the returned
    // object.
    val accelerationStructureBuffer = RtBom.createBuffer(
        VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_STORAGE_BIT_KHR,
        buildSizesInfo.accelerationStructureSize(),
        256
    )

    // A single long slot that receives the new structure handle.
    val pAccelerationStructure = stack.mallocLong(1)
    // The result code of the create call goes to _CHECK_ with this message; the handle is placed
    // in storage of the size returned by the query above.
    VKUtil._CHECK_(
        vkCreateAccelerationStructureKHR(
            device.handle,
            VkAccelerationStructureCreateInfoKHR.calloc(stack)
                .`sType$Default`()
                .type(VK_ACCELERATION_STRUCTURE_TYPE_TOP_LEVEL_KHR)
                .size(buildSizesInfo.accelerationStructureSize())
                .buffer(accelerationStructureBuffer.buffer),
            null,
            pAccelerationStructure
        ),
        "Failed to create top-level acceleration structure"
    )

    // Scratch is sized by buildScratchSize for the larger of the two counts used in the size
    // query, and aligned to the device's scratch offset alignment.
    val scratchBuffer = RtBom.createBuffer(
        VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT or VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
        buildSizesInfo.buildScratchSize(),
        RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
    )

    // Points the build at the scratch address and at the handle just created.
    pInfos.scratchData(
        RtBom.deviceAddress(
            stack,
            scratchBuffer.buffer,
            RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
        )
    )
        .dstAccelerationStructure(pAccelerationStructure[0])

    // A transient command buffer, freed in the cleanup block after submission.
    val cmdBuf = RtBom.createCommandBuffer(RtBom.commandPoolTransient, 1)

    // Makes earlier transfer-stage writes visible to the build and to ray-tracing shaders.
    VK13.vkCmdPipelineBarrier(
        cmdBuf,
        VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR or VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR,
        0,
        VkMemoryBarrier.calloc(1, stack)
            .`sType$Default`()
            .srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
            .dstAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR or VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR or VK_ACCESS_SHADER_READ_BIT),
        null,
        null
    )

    // The build uses primitiveCount blas.size, not the larger count used for sizing; with 3
    // instances it consumes 3 records, and the rest of the storage stays free for later updates.
    vkCmdBuildAccelerationStructuresKHR(
        cmdBuf,
        pInfos,
        VKUtil.pointersOfElements(
            stack,
            VkAccelerationStructureBuildRangeInfoKHR.calloc(
                1,
                stack
            ).primitiveCount(blas.size)
        )
    )

    // Orders the build's writes before ray-tracing shader reads of the structure.
    VK13.vkCmdPipelineBarrier(
        cmdBuf,
        VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR, VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR,
        0,
        VkMemoryBarrier.calloc(1, stack)
            .`sType$Default`()
            .srcAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR)
            .dstAccessMask(VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR),
        null,
        null
    )

    // The GPU reads the scratch and instance buffers after submission, so they are destroyed in
    // this block rather than here.
    RtBom.submitCommandBuffer(cmdBuf) {
        VK13.vkFreeCommandBuffers(device.handle, RtBom.commandPoolTransient, cmdBuf)
        scratchBuffer.destroy()
        instances.destroy()
    }

    // The wrapper takes ownership of the handle and accelerationStructureBuffer. It is returned
    // before the GPU finishes the build, so tracing against it has to be ordered after that build.
    TopLevelSpatialStructure(device, pAccelerationStructure[0], accelerationStructureBuffer, allocator)
}
