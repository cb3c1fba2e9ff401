/*
 * Turns a .shader source into a Shader content. spc first splits the text into stage GLSL. Each
 * stage is compiled on its own: the stripping guard goes in as a macro, and every call creates and
 * releases its own shaderc compiler and options, so no native state is shared between stages or
 * files. The vertex SPIR-V is then reflected to get the parameter list and byte size. import
 * drives this path from start to finish, and compile is its only helper.
 */
package io.landedor.graphics.importers.shaders

import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.create
import io.landedor.core.filesystem.File
import io.landedor.core.ports.Importer
import io.landedor.graphics.Shader
import io.landedor.graphics.importers.toByteArray
import io.landedor.spc.Spc
import org.lwjgl.util.shaderc.Shaderc.shaderc_compilation_status_success
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_into_spv
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_add_macro_definition
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_initialize
import org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_compiler_initialize
import org.lwjgl.util.shaderc.Shaderc.shaderc_compiler_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_fragment_shader
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_bytes
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_compilation_status
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_get_error_message
import org.lwjgl.util.shaderc.Shaderc.shaderc_result_release
import org.lwjgl.util.shaderc.Shaderc.shaderc_vertex_shader

/**
 * Imports a .shader file: spc turns it into GLSL for each stage, shaderc compiles both to SPIR-V
 * and the parameters layout is reflected from the vertex stage.
 */
class ShaderImporter : Importer {
    override val extensions = listOf("shader")

    override fun import(creator: ContentCreator, file: File) {
        println("Importing Shader: ${file.path}")
        // getOrThrow turns a failed spc compile into an exception, so an invalid source stops the
        // import before any shaderc work starts.
        val shaders = Spc().compile(file.readText(), file.name).getOrThrow()
        // Every stage reads the parameters block, so it is kept in both and their layouts agree.
        val preventStripping = if (shaders.parameters.isEmpty()) "" else "parameters._strip_preventer_;"
        // Both stages get the same macro text, so the statement expands the same way in each. The
        // vertex stage is compiled first, so a shaderc error there means the fragment stage is
        // never compiled.
        val vertexCode = compile(shaders.vertexCode, ShaderType.Vertex, file.name, preventStripping)
        val fragmentCode = compile(shaders.fragmentCode, ShaderType.Fragment, file.name, preventStripping)

        // Only the vertex SPIR-V is reflected; because both stages keep the block, that layout
        // stands for the fragment stage too. Both values are read before destroy is called.
        val reflector = ShaderResourceReflector(vertexCode)
        val parameters = reflector.constants
        val parametersSize = reflector.constantsSize
        reflector.destroy()

        creator.create(file.shortName) { Shader(this, vertexCode, fragmentCode, parameters, parametersSize) }
    }

    /**
     * The finally block releases the result, then the options, then the compiler, whether
     * compilation succeeds or throws. A CompileError therefore leaves none of the three behind.
     */
    private fun compile(code: String, type: ShaderType, fileName: String, preventStripping: String): ByteArray {
        val compiler = shaderc_compiler_initialize()
        val options = shaderc_compile_options_initialize()
        shaderc_compile_options_add_macro_definition(options, "LANDEDOR_HACK_PREVENT_STRIPPING", preventStripping)

        val kind = when (type) {
            ShaderType.Vertex -> shaderc_vertex_shader
            ShaderType.Fragment -> shaderc_fragment_shader
        }
        // The entry point is always main, and fileName names the input in shaderc's diagnostics.
        val result = shaderc_compile_into_spv(compiler, code, kind, fileName, "main", options)
        try {
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                // shaderc's error text becomes the exception message, and the finally block still
                // releases the result afterwards.
                throw Spc.CompileError(shaderc_result_get_error_message(result)!!)
            }
            // The SPIR-V is turned into a ByteArray here, before the finally block releases the
            // result that holds the bytes.
            return shaderc_result_get_bytes(result)!!.toByteArray()
        } finally {
            shaderc_result_release(result)
            shaderc_compile_options_release(options)
            shaderc_compiler_release(compiler)
        }
    }
}
