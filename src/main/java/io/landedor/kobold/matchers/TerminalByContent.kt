package io.landedor.kobold.matchers

import io.landedor.kobold.Token

/**
 * Matches one token with the same text, whatever its type.
 */
class TerminalByContent(private val token: Token) : Matcher {
    override fun match(input: Input, position: Int): Match? {
        val found = input.tokens.getOrNull(position)
        if (found == null || found.text != token.text) {
            return input.miss(position, "'${token.text}'")
        }
        return Match(listOf(found), position + 1)
    }
}
