package io.landedor.kobold.matchers

/**
 * The packrat memo: each rule is matched at most once per position of an input. It is emptied
 * when a new input comes.
 */
class MatcherMemo {
    private var input: Input? = null
    private val results = HashMap<Pair<Matcher, Int>, Match?>()

    fun remember(matcher: Matcher, input: Input, position: Int, match: () -> Match?): Match? {
        if (input !== this.input) {
            results.clear()
            this.input = input
        }
        val key = matcher to position
        if (key in results) {
            return results[key]
        }
        return match().also { results[key] = it }
    }
}
