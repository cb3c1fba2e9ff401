@file:JvmName("MetaKt")

package io.landedor.editor.transfer

import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.file

import java.nio.file.Path

/**
 * Appends .meta to the whole path, e.g. a.png becomes a.png.meta.
 */
fun File.toMeta(): File {
    return file(Path.of("$path.meta"))
}
