/*
 * Builds a grammar where a block is "{}" or braces around one or more blocks, an annotation before
 * a block wraps it in Block, and any run of these forms a BlockList.
 */
package io.landedor.spc.program

import io.landedor.kobold.parser.Parser
import io.landedor.kobold.parser.parser
import io.landedor.spc.blocks.Block

fun spParser(): Parser = parser {

    val openingBracket = terminal<OpeningBracket>()
    val closingBracket = terminal<ClosingBracket>()
    val annotation = terminal<Annotation>()

    val block = nonTerminal()
    val annotatedBlock = nonTerminal { Block(it) }
    val blockList = nonTerminal { blocksAndIgnored ->
        val blocks = blocksAndIgnored.filter { it !is Ignored }
        BlockList(blocks)
    }

    val leafBlock = then(openingBracket, closingBracket)

    // For example, "{{}{}}" is an opening brace, two leaf blocks, then a closing brace.
    val nestedBlocks = then(then(openingBracket, oneOrMore(block)), closingBracket)

    from(block, or(leafBlock, nestedBlocks))
    from(annotatedBlock, then(annotation, block))
    // Zero or more, so input with no blocks still yields an empty BlockList.
    from(blockList, zeroOrMore(or(block, annotatedBlock)))

    blockList
}
