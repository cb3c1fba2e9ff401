package io.landedor.editor.transfer

import io.landedor.core.contents.Content
import io.landedor.core.contents.toTable

/**
 * Each content becomes its table form, keeping list order and size.
 */
fun List<Content>.transfer(): TransferContents {
    return TransferContents(this.map { it.toTable() })
}
