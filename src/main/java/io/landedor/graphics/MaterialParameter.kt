/*
 * Turns floats, vectors, matrices, ints and image ids into raw bytes and hands them to every
 * setter it holds. Each set overload first builds a primitive array. setValues then writes that
 * array through a typed view of a MemoryStack buffer, one buffer per setter, and copies the bytes
 * out. The push and pop around each call bound the buffers' lifetime to that call.
 */
package io.landedor.graphics

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat2
import dev.romainguy.kotlin.math.Mat3
import dev.romainguy.kotlin.math.Mat4
import org.lwjgl.system.MemoryStack

class MaterialParameter(private val setters: Collection<(value: ByteArray) -> Unit>) {
    fun set(value: Float) = setValues(floatArrayOf(value))
    fun set(value: Float2) = setValues(value.toFloatArray())
    fun set(value: Float3) = setValues(value.toFloatArray())
    fun set(value: Float4) = setValues(value.toFloatArray())
    fun set(value: Mat2) = setValues(value.toFloatArray())
    fun set(value: Mat3) = setValues(value.toFloatArray())
    /**
     * Only Mat4 goes through toTransposedFloatArray below; the other vector and matrix types use
     * the library's toFloatArray.
     */
    fun set(value: Mat4) = setValues(value.toTransposedFloatArray())
    fun set(value: Int) = setValues(intArrayOf(value))
    fun set(x: Int, y: Int) = setValues(intArrayOf(x, y))
    fun set(x: Int, y: Int, z: Int) = setValues(intArrayOf(x, y, z))
    fun set(x: Int, y: Int, z: Int, w: Int) = setValues(intArrayOf(x, y, z, w))
    /**
     * The image is uploaded before its id is read, and the id is then written as a single 4-byte
     * int.
     */
    fun set(image: Image) {
        image.upload()
        setValues(intArrayOf(image.imageId))
    }

    private fun setValues(floats: FloatArray) {
        // Each setter gets its own stack buffer. stackPop after the loop releases all of them
        // together, also when a setter throws.
        val stack = MemoryStack.stackPush()
        try {
            setters.forEach {
                // The size is in bytes, not elements; for example, a Float3 needs 3 × 4 = 12
                // bytes.
                val buffer = stack.malloc(Float.SIZE_BYTES * floats.size)
                buffer.asFloatBuffer().put(floats)
                // The float view has its own position, so the byte buffer is still at position 0
                // and get copies all capacity bytes.
                val bytes = ByteArray(buffer.capacity())
                buffer.get(bytes)
                it.invoke(bytes)
            }
        } finally {
            MemoryStack.stackPop()
        }
    }

    private fun setValues(ints: IntArray) {
        val stack = MemoryStack.stackPush()
        try {
            setters.forEach {
                // The same pattern as the float version applies here; for example, set(x, y)
                // allocates 2 × 4 = 8 bytes.
                val buffer = stack.malloc(Int.SIZE_BYTES * ints.size)
                buffer.asIntBuffer().put(ints)
                val bytes = ByteArray(buffer.capacity())
                buffer.get(bytes)
                it.invoke(bytes)
            }
        } finally {
            MemoryStack.stackPop()
        }
    }

    private fun setValues(longs: LongArray) {
        val stack = MemoryStack.stackPush()
        try {
            setters.forEach {
                val buffer = stack.malloc(Long.SIZE_BYTES * longs.size)
                buffer.asLongBuffer().put(longs)
                val bytes = ByteArray(buffer.capacity())
                buffer.get(bytes)
                it.invoke(bytes)
            }
        } finally {
            MemoryStack.stackPop()
        }
    }
}

/**
 * Converts a Mat4 to a transposed FloatArray.
 */
internal fun Mat4.toTransposedFloatArray(): FloatArray {
    // Writes four elements per vector in x, y, z, w order; for example, y.z lands at index 4 + 2 =
    // 6.
    val result = FloatArray(16)

    result[0] = x.x
    result[1] = x.y
    result[2] = x.z
    result[3] = x.w

    result[4] = y.x
    result[5] = y.y
    result[6] = y.z
    result[7] = y.w

    result[8] = z.x
    result[9] = z.y
    result[10] = z.z
    result[11] = z.w

    result[12] = w.x
    result[13] = w.y
    result[14] = w.z
    result[15] = w.w

    return result
}
