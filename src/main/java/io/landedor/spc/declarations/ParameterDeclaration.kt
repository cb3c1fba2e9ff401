/*
 * A parameter built from a parsed declaration. Its first child is the type and its second is the
 * name label, and it can render itself as a tab-indented declaration line.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Symbol
import io.landedor.spc.Parameter
import io.landedor.spc.program.Label

class ParameterDeclaration(override val children: List<Symbol>) : Symbol, Parameter {
    private val typeToken = children[0] as SPLType
    private val nameToken = children[1] as Label
    val line = typeToken.line

    fun generateDeclaration() = "\t${typeToken.name} ${nameToken.text};"

    override val type: String
        get() = typeToken.name
    override val name: String
        get() = nameToken.text
}
