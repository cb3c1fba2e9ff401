package io.landedor.kobold.parser

import io.landedor.kobold.Accepted
import io.landedor.kobold.ParseResult
import io.landedor.kobold.Reason
import io.landedor.kobold.Rejected
import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Input
import io.landedor.kobold.matchers.Matcher

class Parser(private val start: Matcher) {

    /**
     * Accepted only when the start rule matches all the tokens; otherwise Rejected at the
     * farthest token any terminal failed on.
     */
    fun parse(tokens: List<Token>): ParseResult {
        val input = Input(tokens)
        val match = start.match(input, 0)
        if (match != null && match.end == tokens.size) {
            return Accepted(match.symbols.singleOrNull())
        }
        if (match != null) {
            input.miss(match.end, "end of input")
        }

        val found = tokens.getOrNull(input.farthest)
        val reason = Reason(input.expected.toList(), found)
        if (found != null) {
            return Rejected(found.line, found.column, reason)
        }
        // At the end of input the position is just past the last token.
        val last = tokens.lastOrNull() ?: return Rejected(1, 1, reason)
        return Rejected(last.line, last.column + last.text.length, reason)
    }
}
