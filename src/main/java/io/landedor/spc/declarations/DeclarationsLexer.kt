/*
 * Builds a lexer for parameter-block text that emits semicolons, in and out keywords and labels,
 * and skips newlines and spaces.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.lexer.Lexer
import io.landedor.kobold.lexer.lexer
import io.landedor.spc.program.DeclarationEnd
import io.landedor.spc.program.Label
import io.landedor.spc.program.label

fun declarationsLexer(): Lexer = lexer {
    val labelMatcher = label()

    with(";") { DeclarationEnd() }
    with("in") { In() }
    with("out") { Out() }
    with(labelMatcher) { Label(it) }

    ignore(or(newline, spaces))
}
