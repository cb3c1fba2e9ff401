package io.landedor.kobold

/**
 * The tree is the single symbol the start rule produced.
 */
class Accepted(val tree: Symbol?) : ParseResult()
