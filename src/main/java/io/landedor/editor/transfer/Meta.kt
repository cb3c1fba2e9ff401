package io.landedor.editor.transfer

import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.file

import java.nio.file.Path

/**
 * The fields of a meta file; key defaults to empty, so serialized data may omit it.
 */
typealias Meta = io.landedor.features.content.MetadataFields

/**
 * Appends .meta to the whole path, e.g. a.png becomes a.png.meta.
 */
fun File.toMeta(): File {
    return file(Path.of("$path.meta"))
}
