/*
 * Contract for infix `then` over every pairing of String, Token and Matcher, so grammar rules read
 * as chained terms.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Matcher

interface ThenOperatorDSL {
    infix fun String.then(that: String): Matcher
    infix fun String.then(that: Token): Matcher
    infix fun String.then(that: Matcher): Matcher

    infix fun Token.then(that: String): Matcher
    infix fun Token.then(that: Token): Matcher
    infix fun Token.then(that: Matcher): Matcher

    infix fun Matcher.then(that: String): Matcher
    infix fun Matcher.then(that: Token): Matcher
    infix fun Matcher.then(that: Matcher): Matcher
}
