/*
 * Serializable data class naming one shader parameter with its Int offset and Long size, and
 * spelling out all three fields in toString.
 */
package io.landedor.graphics

import kotlinx.serialization.Serializable

@Serializable
data class ShaderParameterLayout(
    val name: String,
    val offset: Int,
    val size: Long,
) {
    override fun toString(): String {
        return "ShaderParameterLayout(name = $name, offset = $offset, size = $size)"
    }
}
