/*
 * Serializable shader type shape, made of a type name, a vector size and a column count.
 */
package io.landedor.graphics

import kotlinx.serialization.Serializable

@Serializable
class ShaderLayoutType(
    val typeName: String,
    val columns: Int,
    val vectorSize: Int
) {
    override fun toString(): String {
        // For example, with typeName float: vectorSize 3 and columns 1 give "float(3)", while
        // vectorSize 4 and columns 4 give "float(4x4)".
        return if(vectorSize == 1 && columns == 1)
            typeName
        else if(columns == 1)
            "$typeName($vectorSize)"
        else
            "$typeName(${vectorSize}x$columns)"
    }
}
