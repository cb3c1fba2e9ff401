/*
 * Turns voxel models into data for GPU ray tracing. Each loaded model loses the voxels no ray can
 * reach, and the rest are grouped into 4x4x4 bricks. One model record and a run of brick records
 * are written into host buffers paired with GPU storage buffers. A bottom-level acceleration
 * structure is built from the brick bounds and kept per model id. The constructor creates both
 * buffer pairs, so load and initialize can run at any time later; initialize binds the model
 * buffer at binding 5 and the brick buffer at binding 6.
 */
package io.landedor.graphics.voxels

import io.landedor.core.debug
import io.landedor.core.math.Int3
import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import io.landedor.graphics.GlobalDescriptorProvider
import io.landedor.graphics.VOXEL_BRICK_SIZE
import io.landedor.graphics.VOXEL_MODEL_SIZE
import io.landedor.graphics.putVoxelBrick
import io.landedor.graphics.putVoxelModel
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.voxels.specific.createMappedGpuBuffer
import io.landedor.graphics.voxels.structs.VoxelModelId
import io.landedor.graphics.voxels.structs.VoxelModelStruct
import org.lwjgl.system.Pointer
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
import unnamed.RtBom
import java.nio.ByteBuffer

class VoxelModels(
    arena: Arena,
    private val allocator: VmaAllocator,
) : Arena by arena, GlobalDescriptorProvider {
    /**
     * One acceleration structure per loaded model; destroy releases every entry.
     */
    private val blasByModelId: MutableMap<VoxelModelId, RtBom.AccelerationStructure> = mutableMapOf()
    /**
     * Model ids are handed out in load order from 0 and also index model slots in modelHostBuffer.
     */
    private var nextModelId = 0
    /**
     * Running total of bricks written so far, which is also the first free brick slot for the next
     * model.
     */
    private var nextBrickListId = 0

    private lateinit var modelHostBuffer: ByteBuffer
    private lateinit var modelGpuBuffer: GpuBuffer

    private lateinit var brickHostBuffer: ByteBuffer
    private lateinit var brickGpuBuffer: GpuBuffer

    init {
        createModelBuffers()

        createBrickBuffers()
    }


    fun load(model: VoxelModelStruct): VoxelModelId {
        val index = nextModelId
        nextModelId += 1
        val modelId = VoxelModelId(index)

        // A model whose voxels were all interior gets zero bricks and an empty bounds list.
        val bricksFromVoxels = bricksFrom(filterHiddenVoxels(model.voxels))
        // Each model's bricks form one contiguous run. If earlier models used 3 bricks, this model
        // starts at slot 3 and nextBrickListId moves past its bricks.
        val firstBrickId = nextBrickListId
        nextBrickListId += bricksFromVoxels.size

        val gpuModel = VoxelModel(
            firstBrickId,
            model.size.voxelCoordinateToInt(),
        )

        // Slots are fixed-size, so model n sits at byte n * VOXEL_MODEL_SIZE.
        this.modelHostBuffer.position(index * VOXEL_MODEL_SIZE)
        this.modelHostBuffer.putVoxelModel(gpuModel)

        // This lambda's index is the brick's place within the model and shadows the model index
        // above. Map order matches keys order, so brick slot k matches the k-th bounds entry built
        // below.
        bricksFromVoxels.values.forEachIndexed { index, brick ->
            this.brickHostBuffer.position((firstBrickId + index) * VOXEL_BRICK_SIZE)
            this.brickHostBuffer.putVoxelBrick(brick)
        }

        val bounds = RtBom.createBrickBounds(bricksFromVoxels.keys.toList(), model.size)
        val blas = RtBom.createBottomLevelAccelerationStructure(bounds)
        blasByModelId[modelId] = blas
        return modelId
    }

    fun reload(id: VoxelModelId, model: VoxelModelStruct) {
        // Reloading is not implemented yet.
    }

    /**
     * Returns null for an id that load never returned.
     */
    operator fun get(id: VoxelModelId): RtBom.AccelerationStructure? {
        return blasByModelId[id]
    }

    fun destroy() {
        blasByModelId.values.forEach(RtBom.AccelerationStructure::destroy)
    }

    /**
     * Binding 5 holds model records and is read in raygen, closest-hit and intersection; binding 6
     * holds bricks and is read only in intersection.
     */
    override val bindings: List<VkDescriptorSetLayoutBinding>
        get() = keep {
            listOf(
                VkDescriptorSetLayoutBinding.calloc(this)
                    .binding(5)
                    .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                    .descriptorCount(1)
                    .stageFlags(
                        VK_SHADER_STAGE_RAYGEN_BIT_KHR or
                            VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR or
                            VK_SHADER_STAGE_INTERSECTION_BIT_KHR,
                    ),
                VkDescriptorSetLayoutBinding.calloc(this)
                    .binding(6)
                    .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                    .descriptorCount(1)
                    .stageFlags(VK_SHADER_STAGE_INTERSECTION_BIT_KHR)
            )
        }

    /**
     * One storage-buffer descriptor for each of the two bindings.
     */
    override fun poolSizes() = keep {
        listOf(
            VkDescriptorPoolSize.calloc(this)
                .type(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .descriptorCount(1),
            VkDescriptorPoolSize.calloc(this)
                .type(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .descriptorCount(1)
        )
    }

    /**
     * Points bindings 5 and 6 of the given set at the whole model and brick GPU buffers.
     */
    override fun initialize(descriptorSet: Long) = keep {
        listOf(
            VkWriteDescriptorSet.calloc(this)
                .`sType$Default`()
                .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .dstBinding(5)
                .dstSet(descriptorSet)
                .descriptorCount(1)
                .pBufferInfo(
                    VkDescriptorBufferInfo.calloc(1, this).also { info ->
                        BufferInitializer(info).at(0) {
                            buffer(modelGpuBuffer.buffer)
                            range(VK_WHOLE_SIZE)
                        }
                    }
                ),
            VkWriteDescriptorSet.calloc(this)
                .`sType$Default`()
                .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .dstBinding(6)
                .dstSet(descriptorSet)
                .descriptorCount(1)
                .pBufferInfo(
                    VkDescriptorBufferInfo.calloc(1, this).also { info ->
                        BufferInitializer(info).at(0) {
                            buffer(brickGpuBuffer.buffer)
                            range(VK_WHOLE_SIZE)
                        }
                    }
                ),
        )
    }

    // Keeps only voxels that have at least one empty neighbor.
    private fun filterHiddenVoxels(voxels: Array<UByte4>): List<UByte4> {
        // A set gives constant-time neighbor lookups; Int3 lets a neighbor at -1 be formed without
        // unsigned wraparound.
        val presentVoxels = voxels.map { it.xyz.toInt3() }.toSet()
        // A voxel is dropped only when all six face neighbors are present. A voxel on coordinate 0
        // always keeps its -1 neighbor empty, so it stays.
        return voxels.filter { voxel ->
            neighborOffsets.any { offset ->
                val neighbor = voxel.xyz.toInt3() + offset
                neighbor !in presentVoxels
            }
        }
    }

    /**
     * The six face-adjacent offsets; diagonal neighbors do not count toward hiding a voxel.
     */
    private val neighborOffsets = listOf(
        Int3(-1, 0, 0),
        Int3(+1, 0, 0),
        Int3(0, -1, 0),
        Int3(0, +1, 0),
        Int3(0, 0, -1),
        Int3(0, 0, +1),
    )

    private fun createModelBuffers() {
        debug {
            check(!Pointer::class.java.isAssignableFrom(Unit::class.java)) {
                "An arena cannot return a pointer."
            }
        }
        // The buffer pair comes back as a host ByteBuffer and a GpuBuffer, kept in the lateinit
        // fields that load and initialize read.
        return stack.push().use {
            val (host, gpu) = createMappedGpuBuffer(
                allocator,
                262144,
                VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
            )
            modelHostBuffer = host
            modelGpuBuffer = gpu
        }
    }

    private fun createBrickBuffers() {
        debug {
            check(!Pointer::class.java.isAssignableFrom(Unit::class.java)) {
                "An arena cannot return a pointer."
            }
        }
        return stack.push().use {
            val (host, gpu) = createMappedGpuBuffer(
                allocator,
                524288,
                VK_BUFFER_USAGE_STORAGE_BUFFER_BIT,
            )
            brickHostBuffer = host
            brickGpuBuffer = gpu
        }
    }
}

/**
 * Groups voxels by brick and makes each position local to its brick. Voxel (5,2,9) with material w
 * lands in brick key (1,0,2) at local (1,2,1). groupBy and associate keep first-seen order, which
 * load relies on.
 */
internal fun bricksFrom(voxels: List<UByte4>): Map<UByte3, VoxelBrick> = voxels
    .groupBy { it.xyz / 4u }
    .map { (key, group) -> key to group.map { UByte4(it.xyz % 4u, it.w) } }
    .associate { (offset, brickVoxels) -> offset to createVoxelBrick(offset, brickVoxels) }

/**
 * The occupancy mask is stored as a signed Long with the same bits; the brick key is packed like a
 * voxel coordinate.
 */
private fun createVoxelBrick(offset: UByte3, voxels: List<UByte4>): VoxelBrick = VoxelBrick(
    encodePositions(voxels).toLong(),
    offset.voxelCoordinateToInt(),
    encodeIndices(voxels).map(UByte::toByte)
)

// One bit per occupied cell of the 4x4x4 brick.
private fun encodePositions(voxels: List<UByte4>): ULong {
    // Duplicate positions set the same bit, so they count once.
    return voxels.fold(0u) { encoded, voxel ->
        encoded or brickIndexToBrickMask(voxel.xyz)
    }
}

// Material value of each of the 64 brick cells, 0 where empty.
private fun encodeIndices(voxels: List<UByte4>): List<UByte> {
    val result = Array(64) { 0u.toUByte() }
    // If two voxels share a cell, the later one's material wins.
    voxels.forEach { result[it.xyz.brickCoordinateToBrickIndex()] = it.w }
    return result.toList()
}

// Packs x, y and z into the low three bytes.
internal fun UByte3.voxelCoordinateToInt(): Int {
    var result = 0
    // Infix calls bind left to right, so this is (x and 0xFF) shl 0. Example: (1,0,2) gives 1 + (2
    // shl 16) = 131073.
    result = result or (x.toInt() and 0xFF shl 0)
    result = result or (y.toInt() and 0xFF shl 8)
    result = result or (z.toInt() and 0xFF shl 16)
    return result
}

/**
 * Reverses voxelCoordinateToInt: 131073 decodes back to (1,0,2).
 */
private fun Int.intToVoxelCoordinate(): UByte3 {
    val x = (this shr 0) and 0xFF
    val y = (this shr 8) and 0xFF
    val z = (this shr 16) and 0xFF
    return UByte3(x.toUByte(), y.toUByte(), z.toUByte())
}

// Packs a coordinate inside a brick (0..3 per axis) into two bits per axis.
private fun UByte3.brickCoordinateToBrickIndex(): Int {
    // Local (1,2,1) gives 1 or (2 shl 2) or (1 shl 4) = 25. Values 0..3 per axis keep the index
    // within 0..63, the 64 cells of a brick.
    var result = 0
    result = result or (x.toInt() and 0xFF shl 0)
    result = result or (y.toInt() and 0xFF shl 2)
    result = result or (z.toInt() and 0xFF shl 4)
    return result
}

/**
 * Reverses brickCoordinateToBrickIndex, and the 0x3 masks keep each axis within 0..3: index 25
 * gives (1,2,1).
 */
private fun Int.brickIndexToBrickCoordinate(): UByte3 {
    val x = (this shr 0) and 0x3
    val y = (this shr 2) and 0x3
    val z = (this shr 4) and 0x3
    return UByte3(x.toUByte(), y.toUByte(), z.toUByte())
}

private fun brickIndexToBrickMask(voxel: UByte3): ULong {
    // Cell index 25 maps to bit 25 of the 64-bit occupancy mask.
    val index = voxel.brickCoordinateToBrickIndex()
    return 1uL shl index
}
