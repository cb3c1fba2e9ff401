/*
 * Abstracts copying and pasting text so callers need not know which clipboard backs it.
 */
package io.landedor.ui

interface Clipboard {
    fun copy(text: String)

    fun paste(): String
}
