/*
 * Turns a matched block (annotation, opening bracket, contents, closing bracket) into a
 * BlockResult. The annotation text picks the outcome: @fragment and @vertex give a CodeBlock, and
 * @parameters parses the text between the brackets into a ParametersBlock. Any other annotation,
 * or a rejected parse, gives a BlockFailed with a message.
 */
package io.landedor.spc.blocks

import io.landedor.kobold.Accepted
import io.landedor.kobold.Rejected
import io.landedor.kobold.Symbol
import io.landedor.kobold.Token
import io.landedor.spc.declarations.ParameterDeclarationList
import io.landedor.spc.declarations.declarationsLexer
import io.landedor.spc.declarations.parameterBlockParser

class Block(override val children: List<Symbol>) : Symbol {
    fun parse(code: String, fileName: String): BlockResult {
        val annotation = children.first() as Token
        val openingBracket = children[1] as Token
        val closingBracket = children.last() as Token

        val blockContentsRange = getBlockContentsRange(openingBracket, closingBracket)
        val codeSection = code.substring(blockContentsRange)

        val start = getStart(annotation)
        val open = getStart(openingBracket)
        val end = getEnd(closingBracket)

        // The numbers passed to CodeBlock are the annotation lengths: "@fragment" has 9 characters
        // and "@vertex" has 7.
        when (annotation.text) {
            "@fragment" -> return CodeBlock(
                start,
                open,
                end,
                9,
                CodeBlock.Type.Fragment
            )
            "@vertex" -> return CodeBlock(
                start,
                open,
                end,
                7,
                CodeBlock.Type.Vertex
            )
            "@parameters" -> return parseParameters(fileName, codeSection, start, open, end)
        }
        return BlockFailed("Unrecognized annotation ${annotation.text}")
    }

    private fun getStart(token: Token) =
        LineColumn(token.line - 1, token.column - 1)

    /**
     * The end column is just past the closing bracket, so the bracket falls inside the block's
     * span.
     */
    private fun getEnd(closingBracket: Token) = LineColumn(
        closingBracket.line - 1,
        closingBracket.column - 1 + closingBracket.text.length
    )

    /**
     * This runs from the opening bracket's end up to the closing bracket's start, so the substring
     * holds only the contents.
     */
    private fun getBlockContentsRange(openingBracket: Token, closingBracket: Token) =
        openingBracket.end until closingBracket.start

    private fun parseParameters(
        fileName: String,
        code: String,
        start: LineColumn,
        open: LineColumn,
        end: LineColumn
    ): BlockResult {
        // A new lexer and parser are built on each call. An accepted tree is the declaration list
        // that the parser returns as its start symbol.
        val tokens = declarationsLexer().tokenize(code)
        val result = parameterBlockParser().parse(tokens)
        return when (result) {
            is Accepted -> ParametersBlock(
                (result.tree!! as ParameterDeclarationList).declarations,
                start,
                open,
                end,
                code,
            )
            is Rejected -> failure(fileName, result)
        }
    }

    /**
     * The message has the form file:line:column: reason.
     */
    private fun failure(fileName: String, result: Rejected) =
        BlockFailed("$fileName:${result.line}:${result.column}: ${result.reason.show()}")
}
