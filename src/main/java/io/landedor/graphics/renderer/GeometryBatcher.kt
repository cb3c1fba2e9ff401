/*
 * Collects geometries for a frame and packs them into one host-visible Vulkan buffer that serves
 * as both vertex and index buffer. push appends a geometry and returns where its vertices and
 * indices will start. writeBuffer then sizes, allocates and fills the buffer, with vertices from
 * offset 0 and all indices after an aligned offset. Each writeBuffer frees the previous buffer and
 * memory, and clean resets the list and counters. The expected order per frame is therefore push
 * calls, then writeBuffer, then clean; destroy releases the last buffer and the memory pool.
 */
package io.landedor.graphics.renderer

import dev.romainguy.kotlin.math.Float4

import io.landedor.graphics.geometry.Geometry
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.memory.Memory
import io.landedor.graphics.renderer.memory.MemoryPool
import io.landedor.graphics.renderer.specialized.createBuffer
import io.landedor.graphics.renderer.vulkan.Device

import java.nio.ByteBuffer

import kotlin.math.max

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkMemoryRequirements

class GeometryBatcher(
    private val device: Device,
    private val aligner: Aligner
) {
    /**
     * Host-visible, coherent memory lets fillBuffer write through a mapping without flushing.
     */
    private val memoryPool = MemoryPool(
        device,
        VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT or VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
    )
    private val geometries: MutableList<Geometry> = mutableListOf()

    private var nextFirstVertex = 0
    private var nextFirstIndex = 0

    /**
     * Kept only so the next writeBuffer or destroy can release them.
     */
    private var previousMemory: Memory? = null
    private var previousBuffer: Buffer? = null

    /**
     * Returns the running totals before adding this geometry. Example: pushing a geometry with 4
     * vertices and 6 indices, then another, returns (0, 0) and then (4, 6).
     */
    fun push(geometry: Geometry): Pair<Int, Int> {
        geometries += geometry

        return Pair(nextFirstVertex, nextFirstIndex).also {
            nextFirstVertex += geometry.positions.size
            nextFirstIndex += geometry.indices.size
        }
    }

    /**
     * Example: 4 vertices take 4 * 24 = 96 bytes. If aligner.align returns 96, indices start at
     * byte 96, and 6 indices bring the buffer to 120 bytes. The triple holds the buffer, vertex
     * offset 0 and the index offset.
     */
    fun writeBuffer(stack: MemoryStack): Triple<Buffer, Long, Long>? =
        if (geometries.size == 0) null else {
            val vertexCount = computeVertexCount()
            val indexOffset = computeIndexOffset(vertexCount)
            val indexCount = computeIndexCount()

            createAndFillBuffer(stack, indexOffset, indexCount).let {
                Triple(it, 0L, indexOffset)
            }
        }

    /**
     * Without this call, geometries from earlier frames would be written again and push would keep
     * returning offsets past them.
     */
    fun clean() {
        geometries.clear()
        nextFirstVertex = 0
        nextFirstIndex = 0
    }

    fun destroy() {
        previousMemory?.free()
        previousBuffer?.destroy()
        memoryPool.destroy()
    }

    private fun computeVertexCount(): Int {
        var vertexBufferCount = 0
        geometries.forEach {
            vertexBufferCount += it.positions.size
        }
        return vertexBufferCount
    }

    private fun computeIndexOffset(vertexCount: Int) =
        aligner.align(vertexCount * VERTEX_SIZE)

    private fun computeIndexCount(): Int {
        var indexBufferCount = 0
        geometries.forEach {
            indexBufferCount += it.indices.size
        }
        return indexBufferCount
    }

    private fun createAndFillBuffer(stack: MemoryStack, indexOffset: Long, indexCount: Int): Buffer {
        // The old buffer is released before a new one is made. This relies on the GPU being done
        // with it, which Drawer ensures by waiting idle each frame.
        previousMemory?.free()
        previousBuffer?.destroy()

        val size = getCombinedSize(indexOffset, indexCount)

        val (buffer, memory) = createCombinedBuffer(stack, size)

        fillBuffer(memory, stack, size, indexOffset)
        previousMemory = memory
        previousBuffer = buffer

        return buffer
    }

    private fun fillBuffer(memory: Memory, stack: MemoryStack, size: Long, indexOffset: Long) {
        val data = memory.map(stack, size)

        writeVertices(data)
        writeIndices(data + indexOffset)

        memory.unmap()
    }

    private fun getCombinedSize(indexOffset: Long, indexCount: Int): Long {
        val vertexSize = indexOffset
        val indexSize = indexCount * INT_SIZE
        return vertexSize + indexSize
    }

    private fun createCombinedBuffer(stack: MemoryStack, size: Long): Pair<Buffer, Memory> {
        val buffer = device.createBuffer(stack, USAGE, size)

        val memoryRequirements = VkMemoryRequirements.malloc(stack)
        VK13.vkGetBufferMemoryRequirements(device.handle, buffer.vulkanBuffer, memoryRequirements)

        // The driver may require more than the computed size, so the larger value is allocated.
        val allocationSize = max(memoryRequirements.size(), size)

        val memory = memoryPool.allocateFor(stack, allocationSize, aligner.memoryTypeBits)
        buffer.bindMemory(memory)

        return Pair(buffer, memory)
    }

    /**
     * Geometries are written in push order, each vertex interleaved as position, uv and packed
     * color. This order matches the offsets handed out by push. uvs and colors need at least as
     * many entries as positions.
     */
    private fun writeVertices(data: Long) {
        var offset = 0L
        geometries.indices.forEach {
            val geometry = geometries[it]
            val vertexBufferCount = geometry.positions.size * VERTEX_FLOAT_COMPONENTS
            val vertexBuffer = MemoryUtil.memFloatBuffer(data + offset, vertexBufferCount)
            val positions = geometry.positions
            val uvs = geometry.uvs
            val colors = geometry.colors
            offset += vertexBufferCount * FLOAT_SIZE
            positions.indices.forEach {
                vertexBuffer.put(positions[it].toFloatArray())
                vertexBuffer.put(uvs[it].toFloatArray())
                vertexBuffer.put(colors[it].toFloat())
            }
        }
    }

    /**
     * Indices are copied unchanged, without adding the geometry's first vertex.
     */
    private fun writeIndices(data: Long) {
        var offset = 0L
        geometries.indices.forEach {
            val geometry = geometries[it]
            val indexBufferCount = geometry.indices.size
            val indexBuffer = MemoryUtil.memIntBuffer(data + offset, indexBufferCount)
            val indices = geometry.indices
            offset += indexBufferCount * INT_SIZE
            indexBuffer.put(indices)
        }
    }

    companion object {
        private const val POSITION_COMPONENTS = 3
        private const val UV_COMPONENTS = 2
        private const val COLOR_COMPONENTS = 1
        /**
         * Color takes one float because toFloat packs it. A vertex is 3 + 2 + 1 = 6 floats, so
         * VERTEX_SIZE is 24 bytes.
         */
        private const val VERTEX_FLOAT_COMPONENTS = POSITION_COMPONENTS + UV_COMPONENTS + COLOR_COMPONENTS

        private const val FLOAT_SIZE = 4L
        private const val INT_SIZE = 4L
        private const val VERTEX_SIZE = VERTEX_FLOAT_COMPONENTS * FLOAT_SIZE

        /**
         * Both usages are set because one buffer holds both vertices and indices.
         */
        private const val USAGE = VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT or VK10.VK_BUFFER_USAGE_INDEX_BUFFER_BIT
    }
}

// Packs the four 8-bit color channels into the bits of a single float
internal fun Float4.toFloat(): Float =
    ByteBuffer.wrap(
        byteArrayOf(
            ((x * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((y * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((z * UByte.MAX_VALUE.toInt()).toInt().toByte()),
            ((w * UByte.MAX_VALUE.toInt()).toInt().toByte())
        )
    ).float
