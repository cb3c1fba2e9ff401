/*
 * Token whose text is the closing brace, created by spLexer.
 */
package io.landedor.spc.program

import io.landedor.kobold.Token

class ClosingBracket : Token("}")
