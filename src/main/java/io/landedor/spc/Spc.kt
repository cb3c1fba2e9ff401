/*
 * Compiles one shader source into separate vertex and fragment code plus a parameter list. The
 * text is lexed and parsed into blocks, and each block then parses itself. Exactly one vertex
 * block and one fragment block are required. Each failure comes back as a failed Result wrapping a
 * CompileError, not as a thrown error.
 */
package io.landedor.spc

import io.landedor.kobold.Accepted
import io.landedor.kobold.Rejected
import io.landedor.spc.blocks.BlockFailed
import io.landedor.spc.blocks.BlockResult
import io.landedor.spc.blocks.CodeBlock
import io.landedor.spc.blocks.ParametersBlock
import io.landedor.spc.program.BlockList
import io.landedor.spc.program.spLexer
import io.landedor.spc.program.spParser

class Spc {

    /**
     * Extends Error, but compile only stores it inside a Result.
     */
    class CompileError(message: String) : Error(message)

    fun compile(code: String, fileName: String): Result<ParametrizedShaders> {
        val tokens = spLexer().tokenize(code)

        /**
         * A rejected parse reports its position as fileName:line:column before the reason.
         */
        return when (val result = spParser().parse(tokens)) {
            is Accepted -> parseBlocks(result.tree as BlockList, code, fileName)
            is Rejected -> failToCompileProgram(result, fileName)
        }
    }

    private fun parseBlocks(
        blockList: BlockList,
        code: String,
        fileName: String
    ): Result<ParametrizedShaders> {
        val parsedBlocks = getParsedBlocks(blockList, code, fileName)
        val failedBlocks = parsedBlocks.filterIsInstance<BlockFailed>()

        // Every failed block is reported together, one reason per line, before any vertex or
        // fragment check runs.
        if (failedBlocks.any()) {
            return failToCompileBlocks(failedBlocks)
        }

        val parameterBlocks = parsedBlocks.filterIsInstance<ParametersBlock>()
        val codeBlocks = parsedBlocks.filterIsInstance<CodeBlock>()

        val vertexBlock =
            validateOneBlock("@vertex", codeBlocks.filter { it.type == CodeBlock.Type.Vertex })
                .getOrElse { return fail(it.message!!) }

        val fragmentBlock =
            validateOneBlock("@fragment", codeBlocks.filter { it.type == CodeBlock.Type.Fragment })
                .getOrElse { return fail(it.message!!) }

        val vertex = selectCode(code, parameterBlocks, vertexBlock, fragmentBlock)
        // The second call gets its own fresh line array, so edits made for the vertex output do
        // not reach the fragment output.
        val fragment = selectCode(code, parameterBlocks, fragmentBlock, vertexBlock)
        return ok(vertex, fragment, parametersFrom(parameterBlocks))
    }

    private fun selectCode(
        code: String,
        parameterBlocks: List<ParametersBlock>,
        toLeave: CodeBlock,
        toRemove: CodeBlock
    ): String {
        // An array has a fixed length, so the blocks edit lines in place. Parameter blocks are
        // patched first, then the kept block is patched, and then the other block is suppressed.
        val toPatch = code.split('\n').toTypedArray()

        for (block in parameterBlocks) {
            block.patch(toPatch)
        }

        toLeave.patch(toPatch)
        toRemove.suppress(toPatch)

        return toPatch.joinToString("\n")
    }

    private fun validateOneBlock(blockType: String, blocks: List<CodeBlock>): Result<CodeBlock> =
        if (blocks.size != 1) {
            // The check rejects both zero and several blocks. For example, two @vertex blocks give
            // a size of 2, so the result fails with "shader must contain a single @vertex block".
            blockFail("shader must contain a single $blockType block")
        } else {
            Result.success(blocks.first())
        }

    private fun getParsedBlocks(
        blockList: BlockList,
        code: String,
        fileName: String
    ): List<BlockResult> = blockList.blocks.map { it.parse(code, fileName) }

    private fun parametersFrom(blocks: List<ParametersBlock>): List<Parameter> =
        blocks.flatMap { it.parameters }

    private fun failToCompileBlocks(failedBlocks: List<BlockFailed>): Result<ParametrizedShaders> =
        fail(failedBlocks.joinToString("\n") { it.reason })

    private fun failToCompileProgram(
        result: Rejected,
        fileName: String
    ): Result<ParametrizedShaders> =
        fail("$fileName:${result.line}:${result.column}: ${result.reason.show()}")

    private fun ok(
        vertexCode: String,
        fragmentCode: String,
        parameters: List<Parameter>
    ): Result<ParametrizedShaders> = Result.success(ParametrizedShaders(vertexCode, fragmentCode, parameters))

    private fun <T> fail(message: String): Result<T> = Result.failure(CompileError(message))

    private fun <T> blockFail(message: String): Result<T> = Result.failure(CompileError(message))
}
