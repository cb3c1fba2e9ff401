/*
 * Token built from an "@" followed by a name in spLexer.
 */
package io.landedor.spc.program

import io.landedor.kobold.Token

class Annotation(text: String) : Token(text)
