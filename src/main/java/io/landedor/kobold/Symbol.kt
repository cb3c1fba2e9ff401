package io.landedor.kobold

/**
 * A node of the parse tree: a Token from the lexer, or what a NonTerminal's factory builds.
 */
interface Symbol {
    val children: List<Symbol>
}
