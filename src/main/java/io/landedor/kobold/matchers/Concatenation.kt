package io.landedor.kobold.matchers

/**
 * Matches first, then second after it; the symbols of both are joined in one flat list.
 */
class Concatenation(private val first: Matcher, private val second: Matcher) : Matcher {
    override fun match(input: Input, position: Int): Match? {
        val head = first.match(input, position) ?: return null
        val tail = second.match(input, head.end) ?: return null
        return Match(head.symbols + tail.symbols, tail.end)
    }
}
