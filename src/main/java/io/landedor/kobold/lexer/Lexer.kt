package io.landedor.kobold.lexer

import io.landedor.kobold.Token
import io.landedor.kobold.matchers.Input
import io.landedor.kobold.matchers.Matcher

class Lexer(private val rules: List<Rule>) {

    /**
     * An ignored rule has no factory.
     */
    class Rule(val matcher: Matcher, val factory: ((String) -> Token)?)

    /**
     * Rules match the text one character token at a time. The longest match wins and a tie goes
     * to the earlier rule, so "in" is a keyword while "int" is a label.
     */
    fun tokenize(code: String): List<Token> {
        val input = Input(code.map { Token(it.toString()) })
        val tokens = mutableListOf<Token>()
        var position = 0
        var line = 1
        var column = 1

        while (position < code.length) {
            var rule: Rule? = null
            var end = position
            for (candidate in rules) {
                val match = candidate.matcher.match(input, position) ?: continue
                if (match.end > end) {
                    rule = candidate
                    end = match.end
                }
            }

            // A character no rule matches becomes a plain Token, which the parser rejects.
            if (rule == null) {
                end = position + 1
            }
            val text = code.substring(position, end)
            val token = if (rule == null) Token(text) else rule.factory?.invoke(text)
            if (token != null) {
                token.line = line
                token.column = column
                token.start = position
                token.end = end
                tokens += token
            }

            for (character in text) {
                if (character == '\n') {
                    line++
                    column = 1
                } else {
                    column++
                }
            }
            position = end
        }
        return tokens
    }
}
