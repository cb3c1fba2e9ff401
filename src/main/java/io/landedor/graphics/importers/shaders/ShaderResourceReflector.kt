/*
 * Reads the push constant block of a SPIR-V module through the spvc bindings and exposes each
 * member's name, offset and declared size, plus the size of the whole block. The constructor does
 * all the work in a fixed order: it creates a context, installs the error callback, parses the
 * code, builds a compiler over the parse result and collects the shader resources, each step using
 * the handle made by the one before. The reflection helpers share the context, compiler and
 * resources handles and read their results from out-parameter buffers on the memory stack. destroy
 * releases the context and the callback.
 */
package io.landedor.graphics.importers.shaders

import io.landedor.graphics.ShaderParameterLayout
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.util.spvc.Spvc
import org.lwjgl.util.spvc.SpvcErrorCallback
import org.lwjgl.util.spvc.SpvcReflectedResource

/**
 * A SPIR-V resource reflector.
 *
 * Generates shader resources reflection data for a specific shader stage.
 */
class ShaderResourceReflector(spirvCode: ByteArray) {

    /** The reflected constants. */
    val constants: Collection<ShaderParameterLayout>

    /** The constants block size. */
    val constantsSize: Long

    /** The SPIR-V Cross context handle. */
    private var context = 0L

    /** The SPIR-V Cross compiler handle. */
    private var compiler = 0L

    /** The SPIR-V shader resources. */
    private var resources = 0L

    /** The native closure spvc calls on errors, freed with the context. */
    private val errorCallback = SpvcErrorCallback.create(this::onError)

    /**
     * Out-parameters are allocated on the frame pushed here. The values read from them are copied
     * into Kotlin ints, longs and strings, so the frame can be popped once init ends.
     */
    init {
        with(MemoryStack.stackPush()) {
            context = createSpvcContext()
            setupErrorCallback()

            val parsed = parseSpirv(spirvCode)
            compiler = createCompiler(parsed)
            resources = getResources(compiler)

            // When the module has no push constant block, constants is empty and constantsSize is
            // 0.
            val constantType = reflectConstantType()
            constants = constantType?.let { reflectConstants(it) } ?: listOf()
            constantsSize = constantType?.let { reflectConstantsSize(it) } ?: 0
        }
        MemoryStack.stackPop()
    }

    /**
     * The context is destroyed before the callback is freed, so spvc can no longer call into a
     * freed closure.
     */
    fun destroy() {
        Spvc.spvc_context_destroy(context)
        errorCallback.free()
    }

    /**
     * Returns the push constant type ID.
     */
    private fun MemoryStack.reflectConstantType(): Int? {
        // Only the first push constant resource is used. Its base type ID names the struct whose
        // members are reflected.
        val constants = getResourceListForType(resources, Spvc.SPVC_RESOURCE_TYPE_PUSH_CONSTANT)
        return if (constants.isNotEmpty()) {
            constants.first().base_type_id()
        } else {
            null
        }
    }

    private fun MemoryStack.reflectConstants(constantType: Int): Collection<ShaderParameterLayout> {
        val constantTypeHandle = Spvc.spvc_compiler_get_type_handle(compiler, constantType)
        val constantCount = Spvc.spvc_type_get_num_member_types(constantTypeHandle).toInt()

        // Members are read by index from 0 to count - 1, so the list keeps the struct's member
        // index order.
        return (0 until constantCount).map { shaderConstantFrom(constantType, constantTypeHandle, it) }
    }

    /**
     * Reads the name, offset and declared size of a push constant block member.
     */
    private fun MemoryStack.shaderConstantFrom(constantType: Int, constantTypeHandle: Long, member: Int): ShaderParameterLayout {
        val name = Spvc.spvc_compiler_get_member_name(compiler, constantType, member)!!

        // spvc writes the offset as a 32-bit value and the size as a pointer-sized value, hence
        // mallocInt here and mallocPointer below.
        val offsetBuffer = mallocInt(1)
        Spvc.spvc_compiler_type_struct_member_offset(compiler, constantTypeHandle, member, offsetBuffer)

        val sizeBuffer = mallocPointer(1)
        Spvc.spvc_compiler_get_declared_struct_member_size(compiler, constantTypeHandle, member, sizeBuffer)

        return ShaderParameterLayout(
            name = name,
            offset = offsetBuffer[0],
            size = sizeBuffer[0]
        )
    }

    /**
     * Returns the size declared for the whole block in the module; it is not summed from the
     * member sizes.
     */
    private fun MemoryStack.reflectConstantsSize(constantType: Int): Long {
        val baseTypeHandle = Spvc.spvc_compiler_get_type_handle(compiler, constantType)

        val sizeBuffer = mallocPointer(1)
        Spvc.spvc_compiler_get_declared_struct_size(compiler, baseTypeHandle, sizeBuffer)

        return sizeBuffer[0]
    }

    private fun MemoryStack.getResourceListForType(resources: Long, type: Int): List<SpvcReflectedResource> {
        // The buffers are zeroed so that if the call writes nothing, the count reads 0 and the
        // mapped list is empty.
        val list = callocPointer(1)
        val count = callocPointer(1)
        Spvc.spvc_resources_get_resource_list_for_type(resources, type, list, count)
        // The struct buffer is a view over memory held by the spvc context.
        val reflectedResources = SpvcReflectedResource.create(list[0], count[0].toInt())
        return (0 until count[0].toInt()).map { reflectedResources[it] }
    }

    private fun MemoryStack.getResources(compiler: Long): Long {
        val buffer = callocPointer(1)
        Spvc.spvc_compiler_create_shader_resources(compiler, buffer)
        return buffer[0]
    }

    private fun MemoryStack.createCompiler(parsed: Long): Long {
        val buffer = callocPointer(1)
        // TAKE_OWNERSHIP hands the parsed IR to the compiler, so the parse handle is not used
        // again afterward.
        Spvc.spvc_context_create_compiler(context, Spvc.SPVC_BACKEND_GLSL, parsed, Spvc.SPVC_CAPTURE_MODE_TAKE_OWNERSHIP, buffer)
        return buffer[0]
    }

    private fun MemoryStack.createSpvcContext(): Long {
        val buffer = callocPointer(1)
        Spvc.spvc_context_create(buffer)
        return buffer[0]
    }

    private fun setupErrorCallback() {
        // Setting the callback right after the context is created means parse and compile errors
        // reach onError. The user data is 0 because onError ignores it.
        Spvc.spvc_context_set_error_callback(context, errorCallback, 0L)
    }

    private fun MemoryStack.parseSpirv(spirvCode: ByteArray): Long {
        val spirvCodeBuffer = bufferFrom(spirvCode)
        // remaining() counts ints, not bytes, so the length is given in 32-bit words; for example,
        // 20 bytes give 5.
        val spirvCodeBufferLength = spirvCodeBuffer.remaining().toLong()

        val parsed = callocPointer(1)
        Spvc.spvc_context_parse_spirv(context, spirvCodeBuffer, spirvCodeBufferLength, parsed)
        // The parser keeps its own copy of the words.
        MemoryUtil.memFree(spirvCodeBuffer)

        return parsed[0]
    }

    private fun bufferFrom(spirvCode: ByteArray): IntBuffer {
        // A trailing partial word gets one extra int slot; for example, 10 bytes give 2 + 1 = 3
        // ints.
        val padding = if (spirvCode.size % 4 == 0) 0 else 1
        val sizeInInts = spirvCode.size / 4
        val buffer = MemoryUtil.memAllocInt(sizeInInts + padding)
        val spirvCodeInts = intsFrom(spirvCode)
        buffer.put(spirvCodeInts, 0, spirvCodeInts.size)
        // flip sets the limit to the number of ints written and rewinds the position to 0, so
        // remaining() in parseSpirv equals the word count.
        buffer.flip()
        return buffer
    }

    /**
     * The message arrives as a native UTF-8 pointer, which is decoded and printed to standard
     * error; errors are not thrown.
     */
    private fun onError(userData: Long, error: Long) = System.err.println(MemoryUtil.memUTF8(error))

    /**
     * Each group of 4 bytes becomes one int in ByteBuffer's default big-endian order; for example,
     * bytes 00 00 00 01 give 1.
     */
    private fun intsFrom(spirvCode: ByteArray): IntArray = spirvCode
        .asSequence()
        .chunked(4)
        .map { it.toByteArray() }
        .map { ByteBuffer.wrap(it) }
        .map { it.int }
        .toList()
        .toIntArray()

}
