/*
 * Leaf symbol with no children; the spParser block list drops these.
 */
package io.landedor.spc.program

import io.landedor.kobold.Symbol

class Ignored : Symbol {
    override val children: List<Symbol> = listOf()
}
