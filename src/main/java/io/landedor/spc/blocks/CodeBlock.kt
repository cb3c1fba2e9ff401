package io.landedor.spc.blocks

class CodeBlock(
    private val start: LineColumn,
    private val open: LineColumn,
    private val end: LineColumn,
    private val annotationLength: Int,
    val type: Type,
) : BlockOk() {
    enum class Type {
        Vertex, Fragment
    }

    private val header = "void main()"
    private val strippingPreventionHack = " LANDEDOR_HACK_PREVENT_STRIPPING"

    /**
     * Replaces the annotation with the main header and inserts a marker after the opening bracket.
     * @param toPatch Code lines, patched in place.
     */
    override fun patch(toPatch: Array<String>) {
        // The opening bracket is patched first: on a shared line it lies after the annotation, so
        // editing the annotation first would shift its column.
        toPatch[open.line] = toPatch[open.line].substring(0, open.column + 1) +
                strippingPreventionHack +
                toPatch[open.line].substring(open.column + 1)
        // For example "@vertex {" becomes "void main() {".
        toPatch[start.line] = toPatch[start.line].substring(0, start.column) +
                header +
                toPatch[start.line].substring(start.column + annotationLength)
    }

    /**
     * Erases the block from the code lines.
     */
    fun suppress(toPatch: Array<String>) {
        // The line count is kept and in-between lines are emptied, so other blocks' LineColumn
        // positions stay valid.
        val rest = toPatch[end.line].substring(end.column)
        toPatch[start.line] = toPatch[start.line].substring(0, start.column)
        toPatch[end.line] = (if (start.line == end.line) toPatch[end.line] else "") + rest
        for (line in start.line + 1 until end.line) {
            toPatch[line] = ""
        }
    }
}
