/*
 * Builds zero-or-more repetition as a self-referencing NonTerminal rule. Each call creates a new
 * rule bound to the shared memo.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Concatenation
import io.landedor.kobold.matchers.Empty
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.MatcherMemo
import io.landedor.kobold.matchers.NonTerminal
import io.landedor.kobold.matchers.OrderedChoice
import io.landedor.kobold.matchers.TerminalByContent

class ZeroOrMoreOperator(private val memo: MatcherMemo): ZeroOrMoreOperatorDSL {

    override fun String.zeroOrMore(): NonTerminal = zeroOrMoreOf(TerminalByContent(Token(this)))
    override fun Token.zeroOrMore(): NonTerminal = zeroOrMoreOf(TerminalByContent(this))
    override fun Matcher.zeroOrMore(): NonTerminal = zeroOrMoreOf(this)

    /**
     * The NonTerminal is created before `from` because the rule body refers to it. The first
     * alternative is the item followed by the same rule, and the second is Empty.
     */
    private fun zeroOrMoreOf(terminal: Matcher): NonTerminal {
        val recursion = NonTerminal(memo)
        recursion.from(OrderedChoice(Concatenation(terminal, recursion), Empty()))
        return recursion
    }
}
