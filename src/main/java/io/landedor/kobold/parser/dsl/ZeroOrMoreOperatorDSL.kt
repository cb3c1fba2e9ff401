/*
 * Contract for postfix-style zero-or-more on strings, tokens and matchers.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher

interface ZeroOrMoreOperatorDSL {
    fun String.zeroOrMore(): Matcher
    fun Token.zeroOrMore(): Matcher
    fun Matcher.zeroOrMore(): Matcher
}
