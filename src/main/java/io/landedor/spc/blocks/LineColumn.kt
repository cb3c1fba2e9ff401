package io.landedor.spc.blocks

/**
 * A 0-based position in the code lines.
 */
data class LineColumn(val line: Int, val column: Int)
