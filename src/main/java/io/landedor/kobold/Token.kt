package io.landedor.kobold

/**
 * A leaf of the parse tree. Line and column are 1-based; start and end are offsets in the lexed
 * text, end exclusive.
 */
open class Token(val text: String) : Symbol {
    var line = 0
    var column = 0
    var start = 0
    var end = 0

    override val children: List<Symbol> = listOf()
}
