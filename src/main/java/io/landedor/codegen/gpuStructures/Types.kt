/*
 * Three parallel lookups, keyed by a field's short type name, give the emitted write statement,
 * the alignment and the byte size. A type missing from any of them yields null, which
 * GpuStructCode turns into an error. Booleans and boolean vectors take four bytes per component,
 * written as Int 1 or 0. Lists reuse the entries of their first type parameter, with the size
 * multiplied by the declared length.
 */
package io.landedor.codegen.gpuStructures

fun selectPutFieldOrNull(property: String, type: String, typeParameters: List<String>, length: Int): String? {
    return when (type) {
        "Int" -> putScalar(property, "Int")
        "Byte" -> putByte(property)
        "List" -> putList(property, typeParameters, length)
        "Long" -> putScalar(property, "Long")
        "Mat2" -> putMatrix(property, 2)
        "Float" -> putScalar(property, "Float")
        "Mat3" -> putMatrix(property, 3)
        "Mat4" -> putMatrix(property, 4)
        "Bool2" -> putBoolVector(property, 2)
        "Bool3" -> putBoolVector(property, 3)
        "Bool4" -> putBoolVector(property, 4)
        "Float2" -> putFloatVector(property, 2)
        "Float3" -> putFloatVector(property, 3)
        "Float4" -> putFloatVector(property, 4)
        "Boolean" -> putBool(property)
        else -> null
    }
}

/**
 * Three-component vectors and Mat3 align to 16 but occupy 12 and 36 bytes. Whether the gap after
 * them is padded therefore depends on the alignment of the next field.
 */
fun alignmentOfOrNull(type: String, typeParameters: List<String>): Int? {
    return when (type) {
        "Int" -> 4
        "Byte" -> 1
        "List" -> listAlignment(typeParameters)
        "Mat2" -> 8
        "Mat3" -> 16
        "Mat4" -> 16
        "Float" -> 4
        "Long" -> 8
        "Bool2" -> 8
        "Bool3" -> 16
        "Bool4" -> 16
        "Float2" -> 8
        "Float3" -> 16
        "Float4" -> 16
        "Boolean" -> 4
        else -> null
    }
}

fun sizeOfOrNull(type: String, typeParameters: List<String>, length: Int): Int? {
    return when (type) {
        "Int" -> 4
        "Byte" -> 1
        "List" -> listSize(typeParameters, length)
        "Mat2" -> 2 * 2 * 4
        "Mat3" -> 3 * 3 * 4
        "Mat4" -> 4 * 4 * 4
        "Long" -> 8
        "Float" -> 4
        "Bool2" -> 8
        "Bool3" -> 12
        "Bool4" -> 16
        "Float2" -> 8
        "Float3" -> 12
        "Float4" -> 16
        "Boolean" -> 4
        else -> null
    }
}

fun align(alignment: Int): String {
    return "alignTo($alignment)"
}

private fun putByte(property: String) = "put(structure.$property)"

private fun putScalar(property: String, type: String) = "put$type(structure.$property)"

private fun putBool(property: String) = "putInt(if (structure.$property) 1 else 0)"

private fun putFloatVector(property: String, components: Int) =
    "for (i in 0 ..< $components)\n" +
        "    putFloat(structure.$property[i])"

private fun putBoolVector(property: String, components: Int) =
    "for (i in 0 ..< $components)\n" +
        "    putInt(if (structure.$property[i]) 1 else 0)"

private fun putMatrix(property: String, components: Int) =
    "for (i in 0 ..< $components)\n" +
        "    for (j in 0 ..< $components)\n" +
        "        putFloat(structure.$property[i, j])"


private fun putList(property: String, typeParameters: List<String>, length: Int): String? {
    // The element expression "$property[n]" is passed in as the property, so the generated code
    // reads structure.x[n]. The nested lookup gets no type parameters, so a list of lists yields
    // null. Example: List<Float> with length 3 emits a loop that calls putFloat three times.
    val put = selectPutFieldOrNull("$property[n]", typeParameters.firstOrNull() ?: return null, listOf(), 1)
        ?: return null
    return "for (n in 0 ..< $length)\n   $put"
}

/**
 * Unlike the other lookups, this throws a plain Error instead of returning null when the type
 * parameter is missing or has no alignment.
 */
private fun listAlignment(typeParameters: List<String>) =
    alignmentOfOrNull(typeParameters.firstOrNull() ?: throw Error("AAAHHHH tps: $typeParameters"), listOf())
        ?: throw Error("AAAHHHH alg: ${alignmentOfOrNull(typeParameters.firstOrNull()!!, listOf())}")

/**
 * Example: List<Float3> with length 2 gives 12 * 2 = 24 bytes.
 */
private fun listSize(typeParameters: List<String>, length: Int): Int? {
    return sizeOfOrNull(typeParameters.firstOrNull() ?: return null, listOf(), 1)?.times(length)
}
