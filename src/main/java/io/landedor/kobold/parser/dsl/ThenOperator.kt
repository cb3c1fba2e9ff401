/*
 * Gives infix `then` for any mix of String, Token and Matcher operands. Each overload converts its
 * operands one step (String to Token, Token to TerminalByContent) and calls `then` again. Every
 * path ends in Matcher.then(Matcher), the only overload that builds a Concatenation.
 */
package io.landedor.kobold.parser.dsl

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Concatenation
import io.landedor.kobold.matchers.Matcher
import io.landedor.kobold.matchers.TerminalByContent

class ThenOperator: ThenOperatorDSL {

    /**
     * Trace: "a" then "b" becomes Token("a") then Token("b"), then two TerminalByContent matchers,
     * then Concatenation(a, b). Chains such as x then y then z nest to the left.
     */
    override infix fun String.then(that: String): Concatenation = Token(this) then Token(that)
    override infix fun String.then(that: Token): Concatenation = Token(this) then TerminalByContent(that)
    override infix fun String.then(that: Matcher): Concatenation = Token(this) then that

    override infix fun Token.then(that: String): Concatenation = TerminalByContent(this) then Token(that)
    override infix fun Token.then(that: Token): Concatenation = TerminalByContent(this) then TerminalByContent(that)
    override infix fun Token.then(that: Matcher): Concatenation = TerminalByContent(this) then that

    override infix fun Matcher.then(that: String): Concatenation = this then Token(that)
    override infix fun Matcher.then(that: Token): Concatenation = this then TerminalByContent(that)
    override infix fun Matcher.then(that: Matcher): Concatenation = Concatenation(this, that)
}
