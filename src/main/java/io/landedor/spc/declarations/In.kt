/*
 * Token for the "in" keyword, made by the declarations lexer.
 */
package io.landedor.spc.declarations

import io.landedor.kobold.Token

class In : Token("in")
