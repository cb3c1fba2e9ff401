/*
 * Keeps only the Block children, in their order, as its blocks.
 */
package io.landedor.spc.program

import io.landedor.kobold.Symbol
import io.landedor.spc.blocks.Block

class BlockList(override val children: List<Symbol>) : Symbol {
    val blocks = children.filterIsInstance<Block>()
}
