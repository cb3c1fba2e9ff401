package io.landedor.graphics.importers.shaders

/**
 * The type of shader.
 */
enum class ShaderType {
    /**
     * Only vertex and fragment stages are represented.
     */
    Vertex,
    Fragment,
}
