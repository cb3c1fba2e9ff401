/*
 * Holds shader code and parameter layout, handing every Content member it doesn't override to the
 * wrapped content.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable
import java.util.Objects

/**
 * A Shader holds vertex and fragment code together with the layout of its parameters.
 */
@Serializable
class Shader(
    private val content: Content,
    var vertexCode: ByteArray,
    var fragmentCode: ByteArray,
    var parameters: Collection<ShaderParameterLayout>,
    var parametersSize: Long,
) : Content by content {
    /**
     * Compares content id and code bytes by value, ignoring parameters and parametersSize.
     */
    override fun equals(other: Any?): Boolean {
        return other is Shader && this.content.id == other.content.id &&
                this.vertexCode.contentEquals(other.vertexCode) &&
                this.fragmentCode.contentEquals(other.fragmentCode)
    }

    override fun hashCode(): Int {
        // Hashes exactly what equals compares, so equal shaders hash equally.
        return Objects.hash(content.id, vertexCode.contentHashCode(), fragmentCode.contentHashCode())
    }

    override fun reload() {

    }
}
