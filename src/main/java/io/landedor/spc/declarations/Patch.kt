/*
 * createPatch builds a line array shaped like the code block that holds only the header, the
 * parameter declarations and the footer; applyPatch writes such an array over a line and column
 * range of another array.
 */
package io.landedor.spc.declarations

import io.landedor.spc.blocks.LineColumn

fun createPatch(codeBlock: String,
                header: String,
                footer: String,
                parameters: List<ParameterDeclaration>): Array<String> {
    val patch = codeBlock.split('\n')
            .map { "" }
            .toTypedArray()

    patch[0] += header
    parameters.forEach {
        val line = it.line - 1
        patch[line] = patch[line] + it.generateDeclaration()
    }
    patch[patch.size-1] += footer

    return patch
}

fun applyPatch(toPatch: Array<String>, patch: Array<String>, start: LineColumn, end: LineColumn) {
    // The rest is read first: a block on one line starts and ends on the same line.
    val rest = toPatch[end.line].substring(end.column)
    toPatch[start.line] = toPatch[start.line].substring(0, start.column) + patch[0]
    toPatch[end.line] = (if (start.line == end.line) toPatch[end.line] else patch[patch.size - 1]) + rest
    // Middle lines are replaced whole; with two or fewer patch lines the loop does nothing.
    for (i in 1..patch.size - 2) {
        toPatch[start.line + i] = patch[i]
    }
}
