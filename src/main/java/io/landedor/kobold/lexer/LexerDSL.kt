/*
 * Collects lexer rules through a builder: with and ignore append Lexer.Rule entries in call order,
 * and lexer runs the block and hands the list to Lexer, where that order breaks ties between
 * equally long matches. Strings are matched against the per-character tokens Lexer feeds in,
 * combined with then, or, zeroOrMore and sequence. The memo passed in is shared by the zeroOrMore
 * operator.
 */
package io.landedor.kobold.lexer

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.MatcherMemo
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.None
import io.landedor.kobold.matchers.OrderedChoice
import io.landedor.kobold.matchers.TerminalByContent
import io.landedor.kobold.parser.dsl.SequenceOperator
import io.landedor.kobold.parser.dsl.SequenceOperatorDSL
import io.landedor.kobold.parser.dsl.ThenOperator
import io.landedor.kobold.parser.dsl.ThenOperatorDSL
import io.landedor.kobold.parser.dsl.ZeroOrMoreOperator
import io.landedor.kobold.parser.dsl.ZeroOrMoreOperatorDSL

/**
 * Matchers here run over the text split into one Token per character.
 */
class LexerDSL(memo: MatcherMemo = MatcherMemo()) :
    ThenOperatorDSL by ThenOperator(),
    ZeroOrMoreOperatorDSL by ZeroOrMoreOperator(memo),
    SequenceOperatorDSL by SequenceOperator() {

    /**
     * Order matters: Lexer gives a tie to the earlier rule, so a keyword must be added before a
     * general label rule of the same length.
     */
    val rules = mutableListOf<Lexer.Rule>()

    private val space = or(TerminalByContent(Token(" ")), "\t")
    /**
     * CRLF is tried before a bare LF, so a Windows line end is one two-character match; a lone
     * carriage return matches neither branch.
     */
    val newline = or(sequence("\r", "\n"), "\n")
    /**
     * One or more spaces or tabs.
     */
    val spaces = then(space, zeroOrMore(space))

    /**
     * The text is matched as the sequence of its characters.
     */
    fun with(text: String, factory: (String) -> Token) =
        with(sequence(*text.map { "$it" }.toTypedArray()), factory)

    fun with(matcher: Matcher, factory: (String) -> Token) {
        rules += Lexer.Rule(matcher, factory)
    }

    /**
     * The match is still consumed and advances line and column, but Lexer adds no token for it.
     */
    fun ignore(matcher: Matcher) {
        rules += Lexer.Rule(matcher, null)
    }

    @JvmName("thenOf")
    fun then(first: String, second: Matcher): Matcher = first then second

    @JvmName("thenOf")
    fun then(first: Matcher, second: Matcher): Matcher = first then second

    fun or(first: Matcher, second: Matcher): Matcher = OrderedChoice(first, second)

    fun or(first: Matcher, second: String): Matcher = or(first, TerminalByContent(Token(second)))

    @JvmName("zeroOrMoreOf")
    fun zeroOrMore(that: Matcher): Matcher = that.zeroOrMore()

    /**
     * Any one character from first to last, inclusive.
     */
    fun to(first: Char, last: Char): Matcher =
        (first..last).fold(None() as Matcher) { acc, character -> or(acc, "$character") }
}

/**
 * Each call makes a fresh LexerDSL, and so a fresh memo and rule list, per lexer.
 */
fun lexer(rules: LexerDSL.() -> Unit): Lexer = Lexer(LexerDSL().apply(rules).rules)
