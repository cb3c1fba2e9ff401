package io.landedor.kobold

/**
 * What the grammar expected where it stopped, and the token found there (null at the end of input).
 */
class Reason(private val expected: List<String>, private val found: Token?) {
    fun show() = "expected ${expected.joinToString(" or ")} but found ${found?.let { "'${it.text}'" } ?: "end of input"}"
}
