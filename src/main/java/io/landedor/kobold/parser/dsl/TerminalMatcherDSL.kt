/*
 * Contract for making terminal matchers selected by token type or token content.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher

interface TerminalMatcherDSL {
    fun <T: Token> terminal(type: Class<T>): Matcher
    fun terminal(token: Token): Matcher
}
