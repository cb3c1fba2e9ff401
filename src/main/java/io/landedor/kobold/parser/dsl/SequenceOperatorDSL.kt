/*
 * Contract for building in-order matchers from strings, tokens, matchers or a matcher list.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher

interface SequenceOperatorDSL {
    fun sequence(vararg that: String): Matcher
    fun sequence(vararg that: Token): Matcher
    fun sequence(vararg that: Matcher): Matcher
    fun sequence(that: List<Matcher>): Matcher
}
