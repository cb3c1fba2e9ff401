/*
 * Wraps contents as serializable content tables for transfer; transfer() converts each Content in
 * order via toTable.
 */
package io.landedor.editor.transfer

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.toTable

import kotlinx.serialization.Serializable

@Serializable
class TransferContents(val contentTables: List<ContentTable>) : TransferData

fun List<Content>.transfer(): TransferContents {
    return TransferContents(this.map { it.toTable() })
}
