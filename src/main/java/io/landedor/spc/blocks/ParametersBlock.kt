package io.landedor.spc.blocks

import io.landedor.spc.Parameter
import io.landedor.spc.declarations.ParameterDeclaration
import io.landedor.spc.declarations.applyPatch
import io.landedor.spc.declarations.createPatch

class ParametersBlock(
    private val declarations: List<ParameterDeclaration>,
    private val start: LineColumn,
    private val open: LineColumn,
    private val end: LineColumn,
    private val codeBlock: String
) : BlockOk() {
    /**
     * Opens a push-constant uniform block with a placeholder float member before the user
     * declarations.
     */
    private val header =
        "layout(push_constant) uniform LandedorParameters { float _strip_preventer_;"
    /**
     * Closes the block and names its instance "parameters".
     */
    private val footer = "} parameters;"
    val parameters: List<Parameter> = declarations

    override fun patch(toPatch: Array<String>) {
        // codeBlock holds only the text between the brackets, so its first line is the opening
        // bracket's. Lines from the annotation down to that one are emptied.
        val patch = Array(open.line - start.line) { "" } + createPatch(codeBlock, header, footer, declarations)
        applyPatch(toPatch, patch, start, end)
    }
}
