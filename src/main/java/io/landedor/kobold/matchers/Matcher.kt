package io.landedor.kobold.matchers

interface Matcher {
    /**
     * Returns null when nothing matches at position; a failing terminal records what it expected
     * in input.
     */
    fun match(input: Input, position: Int): Match?
}
