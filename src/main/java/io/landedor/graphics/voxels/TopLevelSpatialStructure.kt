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
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_INSTANCE_FORCE_OPAQUE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_OPAQUE_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_GEOMETRY_TYPE_INSTANCES_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR
import org.lwjgl.vulkan.KHRAccelerationStructure.vkCmdBuildAccelerationStructuresKHR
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
 * Owns the acceleration structure handle and the gpuBuffer that backs it. destroy releases both.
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
        MemoryStack.stackPush().use { stack ->
            val instances = createGpuBuffer(
                allocator,
                VkAccelerationStructureInstanceKHR.SIZEOF * blas.size,
                VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR or VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT
            )

            // Views the mapped instance memory as blas.size instance records, so the writes below
            // land directly in the buffer that the build reads.
            val instanceBuffer = VkAccelerationStructureInstanceKHR.create(
                instances.map(),
                blas.size
            )

            for (i in blas.indices) {
                // An instance refers to its bottom-level structure by device address, not by
                // handle.
                val blasDeviceAddress = vkGetAccelerationStructureDeviceAddressKHR(
                    device.handle,
                    VkAccelerationStructureDeviceAddressInfoKHR.calloc(stack)
                        .`sType$Default`()
                        .accelerationStructure(blas[i].accelerationStructure)
                )

                val modelToWorld = transforms[i].toFloatArray()
                // The instance transform holds 12 floats (3 rows of 4), so only the first 12 of
                // the matrix's floats are copied.
                val matrix = stack.mallocFloat(12)
                matrix.put(modelToWorld, 0, 12)
                matrix.flip()

                // A mask of all ones makes the instance hit by rays with any cull mask. Both flags
                // turn off triangle facing culling and treat every hit as opaque.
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

            // Resets the struct buffer position, which the loop moved with position(i).
            instanceBuffer.rewind()
            // A single instances geometry covers every record. The instance data address is
            // requested with 16-byte alignment, as instance arrays require.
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
            // Asks for the structure and scratch sizes for blas.size instances, one primitive per
            // bottom-level structure.
            vkGetAccelerationStructureBuildSizesKHR(
                device.handle,
                VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR,
                pInfos[0],
                stack.ints(blas.size),
                buildSizesInfo
            )

            // Scratch memory is aligned to the device's minimum scratch offset alignment, because
            // the build rejects an unaligned scratch address.
            val scratchBuffer = RtBom.createBuffer(
                VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT or VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
                buildSizesInfo.buildScratchSize(),
                RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
            )

            // Scratch and destination are set after the size query, which does not read them.
            pInfos.scratchData(
                RtBom.deviceAddress(
                    stack,
                    scratchBuffer.buffer,
                    RtBom.deviceAndQueueFamilies.minAccelerationStructureScratchOffsetAlignment
                )
            )
                .dstAccelerationStructure(handle)

            val cmdBuf = RtBom.createCommandBuffer(RtBom.commandPoolTransient, 1)
            // Makes earlier transfer writes visible to the build and to ray tracing shaders before
            // the build starts.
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
            // The range's primitiveCount must equal the count given to the size query, or the
            // build may exceed the sizes computed for it.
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
            // Makes the finished structure visible to ray tracing shader reads that are submitted
            // later.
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

            // The command buffer, scratch and instance buffers stay in use until the build runs,
            // so they are released only in the submission callback.
            RtBom.submitCommandBuffer(cmdBuf) {
                VK13.vkFreeCommandBuffers(device.handle, RtBom.commandPoolTransient, cmdBuf)
                scratchBuffer.destroy()
                instances.destroy()
            }
        }
    }

    /**
     * The structure lives inside gpuBuffer, so the structure is destroyed before the buffer.
     */
    public fun destroy() {
        vkDestroyAccelerationStructureKHR(device.handle, handle, null)
        gpuBuffer.destroy()
    }
}
