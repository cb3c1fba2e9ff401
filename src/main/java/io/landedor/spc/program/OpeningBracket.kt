/*
 * Token whose text is the opening brace, created by spLexer.
 */
package io.landedor.spc.program

import io.landedor.kobold.Token

class OpeningBracket : Token("{")
