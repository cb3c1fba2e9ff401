/*
 * Creates terminal matchers, either by token class or by a specific token's content, narrowing the
 * declared return types.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.TerminalByContent
import io.landedor.kobold.matchers.TerminalByType

class TerminalMatcher : TerminalMatcherDSL {
    override fun <T: Token> terminal(type: Class<T>): TerminalByType<T> = TerminalByType(type)
    override fun terminal(token: Token): TerminalByContent = TerminalByContent(token)
}
