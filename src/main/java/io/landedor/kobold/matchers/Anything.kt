/*
 * Matches any single token; at end of input it records "anything" as expected.
 */
package io.landedor.kobold.matchers

/**
 * Matches any one token.
 */
class Anything : Matcher {
    override fun match(input: Input, position: Int): Match? {
        val token = input.tokens.getOrNull(position) ?: return input.miss(position, "anything")
        return Match(listOf(token), position + 1)
    }
}
