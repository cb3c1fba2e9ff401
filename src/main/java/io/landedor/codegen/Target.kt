package io.landedor.codegen

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFile
import java.io.OutputStream

/**
 * Output for one source file. Generated files are named fileName plus a suffix, in packageName.
 */
class Target(
    val file: KSFile,
    val fileName: String,
    val packageName: String,
    val classes: List<KSClassDeclaration>,
    val path: String
) {

    fun generate(codeGenerator: CodeGenerator, postFix: String, generatedCode: String) {
        writeCode(createFile(codeGenerator, postFix), generatedCode)
    }

    private fun createFile(codeGenerator: CodeGenerator, postFix: String): OutputStream {
        // Dependencies(true, file) marks the output as aggregating and tied to this source file
        // for incremental processing.
        return codeGenerator.createNewFile(
            Dependencies(true, file),
            packageName,
            fileName + postFix
        )
    }

    /**
     * use closes the writer, and so the stream, even if append throws.
     */
    private fun writeCode(stream: OutputStream, code: String) {
        stream
            .bufferedWriter()
            .use { builder ->
                builder.append(code)
            }
    }
}
