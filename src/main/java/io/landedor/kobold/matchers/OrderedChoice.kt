package io.landedor.kobold.matchers

/**
 * Tries first, and second only when first fails; the first success is kept.
 */
class OrderedChoice(private val first: Matcher, private val second: Matcher) : Matcher {
    override fun match(input: Input, position: Int): Match? =
        first.match(input, position) ?: second.match(input, position)
}
