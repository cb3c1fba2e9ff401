package io.landedor.kobold.matchers

/**
 * Always matches, consuming nothing.
 */
class Empty : Matcher {
    override fun match(input: Input, position: Int): Match? = Match(listOf(), position)
}
