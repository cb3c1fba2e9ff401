/*
 * Builds a grammar from NonTerminal rules and combinators. Every nonTerminal and zeroOrMore made
 * here shares the DSL's one MatcherMemo, so results are cached per rule and position across the
 * whole grammar. parser runs the block once, and the matcher it returns becomes the Parser's start
 * rule.
 */
package io.landedor.kobold.parser

import io.landedor.kobold.Symbol
import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.MatcherMemo
import io.landedor.kobold.matchers.NonTerminal
import io.landedor.kobold.matchers.OrderedChoice
import io.landedor.kobold.parser.dsl.TerminalMatcher
import io.landedor.kobold.parser.dsl.TerminalMatcherDSL
import io.landedor.kobold.parser.dsl.ThenOperator
import io.landedor.kobold.parser.dsl.ThenOperatorDSL
import io.landedor.kobold.parser.dsl.ZeroOrMoreOperator
import io.landedor.kobold.parser.dsl.ZeroOrMoreOperatorDSL

class ParserDSL(private val memo: MatcherMemo = MatcherMemo()) :
    TerminalMatcherDSL by TerminalMatcher(),
    ThenOperatorDSL by ThenOperator(),
    ZeroOrMoreOperatorDSL by ZeroOrMoreOperator(memo) {

    inline fun <reified T : Token> terminal(): Matcher = terminal(T::class.java)

    /**
     * Without a factory the rule's symbols are spliced into its parent's.
     */
    fun nonTerminal(factory: ((List<Symbol>) -> Symbol)? = null) = NonTerminal(memo, factory)

    /**
     * Rules are declared first and given bodies later, so a body may name a rule defined after it,
     * or the rule itself.
     */
    fun from(nonTerminal: NonTerminal, body: Matcher) = nonTerminal.from(body)

    @JvmName("thenOf")
    fun then(first: Matcher, second: Matcher): Matcher = first then second

    fun or(first: Matcher, second: Matcher): Matcher = OrderedChoice(first, second)

    @JvmName("zeroOrMoreOf")
    fun zeroOrMore(that: Matcher): Matcher = that.zeroOrMore()

    /**
     * Example: oneOrMore(digit) is digit then zeroOrMore(digit), so it fails unless at least one
     * digit comes first.
     */
    fun oneOrMore(that: Matcher): Matcher = then(that, zeroOrMore(that))
}

/**
 * The grammar's last value is the start rule.
 */
fun parser(grammar: ParserDSL.() -> Matcher): Parser = Parser(ParserDSL().grammar())
