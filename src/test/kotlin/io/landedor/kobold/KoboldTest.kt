/*
 * Exercises the lexers and parsers built on this package: token choice and positions, backtracking
 * and repetition in a parse tree, and where and how a rejection is reported.
 */
package io.landedor.kobold

import io.landedor.spc.declarations.declarationsLexer
import io.landedor.spc.declarations.parameterBlockParser
import io.landedor.spc.program.BlockList
import io.landedor.spc.program.spLexer
import io.landedor.spc.program.spParser
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class KoboldTest {
    @Test
    fun `lexes the longest match, a tie going to the earlier rule`() {
        val tokens = declarationsLexer().tokenize("in int\n  intensity outColor out;")

        assertEquals(
            listOf("In in", "Label int", "Label intensity", "Label outColor", "Out out", "DeclarationEnd ;"),
            tokens.map { "${it::class.simpleName} ${it.text}" }
        )
        // "intensity" starts after "in int\n" (7 characters) and two spaces, so start is 9 and end
        // is 18, one past its last character, while line and column count from 1.
        assertEquals(listOf(2, 3, 9, 18), tokens[2].let { listOf(it.line, it.column, it.start, it.end) })
    }

    @Test
    fun `ordered choice backtracks, zero or more repeats, a rule without factory splices`() {
        val tree = (spParser().parse(spLexer().tokenize("{ } @a { { } } @b {}")) as Accepted).tree as BlockList

        // Every child is cast to Token, so nested braces must come back as plain tokens under
        // their block, not as sub-nodes.
        assertEquals(
            listOf("@a { { } }", "@b { }"),
            tree.blocks.map { block -> block.children.joinToString(" ") { (it as Token).text } }
        )
    }

    @Test
    fun `rejects at the farthest token a terminal failed on`() {
        fun show(result: ParseResult) = (result as Rejected).let { "${it.line}:${it.column}: ${it.reason.show()}" }

        assertEquals(
            "2:2: expected ClosingBracket or OpeningBracket but found end of input",
            show(spParser().parse(spLexer().tokenize("@a {\n{")))
        )
        // '[' is the seventh character of "mat4 b[2];", where a declaration end was expected after
        // the name.
        assertEquals(
            "2:7: expected DeclarationEnd but found '['",
            show(parameterBlockParser().parse(declarationsLexer().tokenize("vec3 a;\nmat4 b[2];")))
        )
    }
}
