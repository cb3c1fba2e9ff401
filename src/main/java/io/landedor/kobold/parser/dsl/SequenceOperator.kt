/*
 * Builds a matcher that requires its parts in order. String arguments become Token contents and
 * tokens become TerminalByContent matchers. Every overload then funnels into one fold that chains
 * the parts, left-nested, onto an Empty start.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Concatenation
import io.landedor.kobold.matchers.Empty
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.TerminalByContent

class SequenceOperator : SequenceOperatorDSL {

    override fun sequence(vararg that: String): Matcher = sequenceOf(*that.map { TerminalByContent(Token(it)) }.toTypedArray())

    override fun sequence(vararg that: Token): Matcher = sequenceOf(*that.map { TerminalByContent(it) }.toTypedArray())

    override fun sequence(vararg that: Matcher): Matcher = sequenceOf(*that)

    override fun sequence(that: List<Matcher>): Matcher = sequenceOf(*that.toTypedArray())

    /**
     * Worked example: sequence("a", "b") yields Concatenation(Concatenation(Empty, a), b). With no
     * arguments the fold returns the bare Empty matcher.
     */
    private fun sequenceOf(vararg that: Matcher): Matcher =
        that.fold(Empty() as Matcher) { accumulator, element -> Concatenation(accumulator, element) }
}
