/*
 * Serializable description of one shader resource's name, location, binding, descriptor set and
 * two types.
 */
package io.landedor.graphics

import kotlinx.serialization.Serializable

@Serializable
class ShaderLayout(
    val name: String,
    val location: Int,
    val binding: Int,
    val descriptorSet: Int,
    val baseType: ShaderLayoutType,
    val type: ShaderLayoutType
) {
    override fun toString(): String {
        // Both types render through ShaderLayoutType.toString, so scalar types show just their
        // name.
        return "(location = ${location}, binding = ${binding}, descriptorSet = ${descriptorSet}) $name: $baseType/$type"
    }
}
