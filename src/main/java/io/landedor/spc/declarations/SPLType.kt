/*
 * Reads the type name from the first child token, turning "color" into GLSL vec4 and "texture"
 * into int; other names pass through unchanged.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Symbol
import io.landedor.kobold.Token

class SPLType(override val children: List<Symbol>) : Symbol {
    private val nameToken = children.first() as Token
    val line = nameToken.line
    val name = mapToGLSL(typeName())

    private fun typeName() = nameToken.text

    private fun mapToGLSL(typeName: String) = when (typeName) {
        "color" -> "vec4"
        "texture" -> "int"
        else -> typeName
    }
}
