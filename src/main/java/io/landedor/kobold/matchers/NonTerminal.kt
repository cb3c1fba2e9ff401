package io.landedor.kobold.matchers

import io.landedor.kobold.Symbol

/**
 * A rule whose body is given later by from, so rules can refer to each other and to themselves.
 * With a factory its matched symbols become one symbol; without one they are spliced into the
 * parent's. Results are kept in the memo per position.
 */
class NonTerminal(
    private val memo: MatcherMemo,
    private val factory: ((List<Symbol>) -> Symbol)? = null
) : Matcher {
    private var body: Matcher = None()

    fun from(body: Matcher) {
        this.body = body
    }

    override fun match(input: Input, position: Int): Match? = memo.remember(this, input, position) {
        body.match(input, position)?.let { match ->
            factory?.let { Match(listOf(it(match.symbols)), match.end) } ?: match
        }
    }
}
