/*
 * Holds vertex and fragment shader source with their declared parameters.
 */
package io.landedor.spc

class ParametrizedShaders(
    val vertexCode: String,
    val fragmentCode: String,
    val parameters: List<Parameter>
)
