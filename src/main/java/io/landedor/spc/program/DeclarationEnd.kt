/*
 * Token whose text is fixed as a single semicolon character.
 */
package io.landedor.spc.program

import io.landedor.kobold.Token

class DeclarationEnd : Token(";")
