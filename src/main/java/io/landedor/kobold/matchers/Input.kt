package io.landedor.kobold.matchers

import io.landedor.kobold.Token

/**
 * The tokens being matched, with the farthest position where a terminal failed and what was
 * expected there, from which Rejected is built.
 */
class Input(val tokens: List<Token>) {
    var farthest = 0
        private set
    val expected = mutableListOf<String>()

    fun miss(position: Int, what: String): Match? {
        if (position > farthest) {
            farthest = position
            expected.clear()
        }
        if (position == farthest && what !in expected) {
            expected += what
        }
        return null
    }
}
