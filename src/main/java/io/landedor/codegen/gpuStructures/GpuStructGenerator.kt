/*
 * Collects every GpuStruct-annotated class of a target, builds a GpuStructCode for each and joins
 * their pieces section by section into one source file, handed to target.generate under the name
 * GpuStruct. Unsupported field types throw while the GpuStructCode objects are being built, so one
 * bad class stops generation of the whole file.
 */
package io.landedor.codegen.gpuStructures

import com.google.devtools.ksp.processing.CodeGenerator
import io.landedor.codegen.Generator
import io.landedor.codegen.Target

internal class GpuStructGenerator(private val codeGenerator: CodeGenerator) : Generator {
    override fun generate(target: Target) = target.generate(codeGenerator,
        "GpuStruct",
        generateCode(target)
    )

    private fun generateCode(target: Target): String {
        val gpuStructsCode = target.classes.filter { it.isAnnotated("GpuStruct") }.map { GpuStructCode(target, it) }

        // trimMargin runs after interpolation, so generated lines stay as they are unless their
        // first non-blank character is '|'. The fixed imports supply ByteBuffer and the alignTo
        // that the put methods call.
        return file(
            target.packageName,
            gpuStructsCode.joinToString("\n") { it.import },
            gpuStructsCode.joinToString("\n") { it.alignmentConstant },
            gpuStructsCode.joinToString("\n\n") { it.sizeConstant },
            gpuStructsCode.joinToString("\n\n") { it.putMethod })
    }

    //language=kotlin
    @Suppress("SpellCheckingInspection")
    private fun file(
        packageName: String,
        generatedImports: String,
        generatedAlignmentConstants: String,
        generatedSizeConstants: String,
        generatedPutMethods: String,
    ) =
        """
        |package $packageName
        |
        |import java.nio.ByteBuffer
        |import io.landedor.graphics.utils.alignTo
        |$generatedImports
        |
        |$generatedAlignmentConstants
        |
        |$generatedSizeConstants
        |
        |$generatedPutMethods
        |""".trimMargin()
}
