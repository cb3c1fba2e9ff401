/*
 * Token for the "out" keyword, made by the declarations lexer.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Token

class Out : Token("out")
