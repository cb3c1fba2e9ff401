/*
 * Always fails without recording an expectation; NonTerminal holds it until from sets a body.
 */
package io.landedor.kobold.matchers

/**
 * Never matches.
 */
class None : Matcher {
    override fun match(input: Input, position: Int): Match? = null
}
