/*
 * Matches one token by its runtime class, so subclasses match too; a miss records the class's
 * simple name as expected.
 */
package io.landedor.kobold.matchers

import io.landedor.kobold.Token

/**
 * Matches one token of the given type.
 */
class TerminalByType<T : Token>(private val type: Class<T>) : Matcher {
    override fun match(input: Input, position: Int): Match? {
        val found = input.tokens.getOrNull(position)
        if (!type.isInstance(found)) {
            return input.miss(position, type.simpleName)
        }
        return Match(listOf(found!!), position + 1)
    }
}
