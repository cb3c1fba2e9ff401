/*
 * Turns a file primitive into a serializable path-and-id pair, reading the id from the JSON-like
 * sidecar next to the file.
 */
package io.landedor.editor.transfer

import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.FilePrimitive
import io.landedor.core.filesystem.file
import io.landedor.core.textEncoder
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
class TransferFile(
    val path: String,
    val id: String,
) {
    /**
     * Has no backing field, so it is not serialized; it resolves the stored path again on each
     * access.
     */
    val file: File
        get() = Path.of(path).file()

    companion object
}

// The id comes from the sidecar ".meta" file; without it the file is not transferable.
fun FilePrimitive.transfer(): TransferFile? {
    val metaPath = Path.of("$path.meta")
    val metaFile = metaPath.file()
    // Files with no sidecar yield null instead of failing.
    if (!metaFile.exists) return null
    val text = metaFile.readText()
    val meta = textEncoder().decodeFromString(Meta.serializer(), text)
    return try {
        TransferFile(
            path = this.path.toString(), id = meta.id
        )
    } catch (e: Error) {
        e.printStackTrace()
        null
    }
}
