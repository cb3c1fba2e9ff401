package io.landedor.kobold

/**
 * Line and column are 1-based and point at the farthest token the grammar could not match.
 */
class Rejected(val line: Int, val column: Int, val reason: Reason) : ParseResult()
