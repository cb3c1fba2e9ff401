/*
 * Bundles the transferable files from a list of primitives into one payload.
 */
package io.landedor.editor.transfer

import io.landedor.core.filesystem.FilePrimitive
import kotlinx.serialization.Serializable

@Serializable
class TransferFiles(
    val files: List<TransferFile>
) : TransferData {
    companion object
}

fun List<FilePrimitive>.transfer(): TransferFiles {
    // Entries whose transfer returns null are dropped, so the list may be shorter than the input
    // or empty.
    return TransferFiles(
        files = this.mapNotNull { it.transfer() }
    )
}
