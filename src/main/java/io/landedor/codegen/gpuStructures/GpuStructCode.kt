/*
 * Turns one class's GpuField properties into generated Kotlin source text: an import, an alignment
 * constant, a size constant and a ByteBuffer extension that writes the fields in declaration
 * order. Every type lookup goes through the tables in Types.kt. An unknown type throws
 * GpuStructTypeNotSupported while the object is being constructed. Size is laid out with a cursor
 * that rounds up to each field's alignment, and the emitted put method follows the same steps by
 * placing an alignTo call before every field whose alignment exceeds one.
 */
package io.landedor.codegen.gpuStructures

import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import io.landedor.codegen.Target
import io.landedor.codegen.fullName
import io.landedor.codegen.getLength
import io.landedor.codegen.getTypeParameters
import io.landedor.codegen.shortName
import io.landedor.codegen.shortTypeName

class GpuStructCode(
    private val target: Target,
    private val classDeclaration: KSClassDeclaration,
) {
    /**
     * Properties initialize in declaration order, so properties must come before structAlignment,
     * and both must come before the strings below that read them.
     */
    private val properties: Sequence<KSPropertyDeclaration> = gpuFieldProperties()
    private val structAlignment: Int = computeStructAlignment()

    val import: String = "import ${fullName(classDeclaration)}"
    val putMethod: String = buildPutMethod(shortName(classDeclaration), putFields())
    val alignmentConstant: String = buildAlignmentConstant(structAlignment.toString())
    val sizeConstant: String = buildSizeConstant(shortName(classDeclaration).screamingSnakeCase(), computeSize().toString())

    private fun gpuFieldProperties() =
        classDeclaration.getDeclaredProperties().filter { it.isAnnotated("GpuField") }

    /**
     * The largest field alignment. maxOf throws NoSuchElementException when the class has no
     * GpuField properties.
     */
    private fun computeStructAlignment() = properties.maxOf(::alignmentOf)

    /**
     * Example: Float (align 4, size 4), Float3 (align 16, size 12), Byte (align 1, size 1) moves
     * the cursor to 4, then 16 + 12 = 28, then 29, and rounding to the struct alignment 16 gives
     * 32.
     */
    private fun computeSize(): Int {
        var cursor = 0
        properties.forEach {
            cursor = alignCursor(cursor, alignmentOf(it))
            cursor += sizeOf(it)
        }
        return alignCursor(cursor, structAlignment)
    }

    private fun alignmentOf(field: KSPropertyDeclaration): Int = with(field) {
        alignmentOfOrNull(shortTypeName(), getTypeParameters()) ?: throw failWithUnsupported(shortTypeName())
    }

    private fun sizeOf(field: KSPropertyDeclaration) = with(field) {
        sizeOfOrNull(shortTypeName(), getTypeParameters(), getLength()) ?: throw failWithUnsupported(shortTypeName())
    }

    private fun putFields() = properties.joinToString("\n\n") { putField(it) }.prependIndent("    ")

    private fun putField(field: KSPropertyDeclaration) = with(field) {
        val alignment = alignmentOf(field)
        val put = selectPutFieldOrNull(simpleName.getShortName(), shortTypeName(), getTypeParameters(), getLength())
            ?: throw failWithUnsupported(shortTypeName())
        // Byte-aligned fields get no alignTo call, so only their write is emitted.
        if (alignment == 1) put else "${align(alignment)}\n\n$put"
    }

    // Rounds the cursor up to the next multiple of the (power of two) alignment.
    private fun alignCursor(cursor: Int, alignment: Int) = (cursor + alignment - 1) and (alignment - 1).inv()

    private fun buildPutMethod(className: String, putFields: String) =
        "fun ByteBuffer.put$className(structure: $className) {\n$putFields\n}"

    private fun buildSizeConstant(className: String, value: String) = "const val ${className}_SIZE = $value"

    private fun buildAlignmentConstant(value: String) =
        "const val ${shortName(classDeclaration).screamingSnakeCase()}_ALIGNMENT = $value"

    private fun failWithUnsupported(type: String) =
        GpuStructTypeNotSupported(type, fullName(classDeclaration), target.file.toString())
}
