/*
 * Casts every child to ParameterDeclaration; any other child type throws ClassCastException.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Symbol

class ParameterDeclarationList(override val children: List<Symbol>) : Symbol {
    val declarations = children.map { it as ParameterDeclaration }
}
