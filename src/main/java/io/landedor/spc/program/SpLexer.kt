/*
 * Builds a lexer that makes Annotation tokens from "@" plus a name and bracket tokens from braces,
 * with ignore(Anything()) covering all other input.
 */
package io.landedor.spc.program

import io.landedor.kobold.lexer.Lexer
import io.landedor.kobold.lexer.LexerDSL
import io.landedor.kobold.lexer.lexer
import io.landedor.kobold.matchers.Anything
import io.landedor.kobold.matchers.Matcher

fun spLexer(): Lexer = lexer {

    val label = label()

    with(then("@", label)) { Annotation(it) }
    with("{") { OpeningBracket() }
    with("}") { ClosingBracket() }

    ignore(Anything())
}

/**
 * Matches a letter or underscore followed by any letters, underscores or digits, so "_a1" matches
 * but "1a" does not.
 */
fun LexerDSL.label(): Matcher {
    val upper = to('A', 'Z')
    val lower = to('a', 'z')
    val alpha = or(or(upper, lower), "_")
    val digit = to('0', '9')
    val alphaNumeric = or(alpha, digit)

    return then(alpha, zeroOrMore(alphaNumeric))
}
