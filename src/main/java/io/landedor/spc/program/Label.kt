/*
 * Token that keeps the text it is given, with nothing added.
 */
package io.landedor.spc.program

import io.landedor.kobold.Token

class Label(text: String) : Token(text)
