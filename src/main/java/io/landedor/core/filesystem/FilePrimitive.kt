/*
 * Common contract for files and directories: path, existence, timestamp, name and deletion.
 */
package io.landedor.core.filesystem

import java.nio.file.Path

sealed interface FilePrimitive {
    val path: Path
    val exists: Boolean
    val lastModified: Long
    val name: String
        get() = path.getSegments().last()

    fun delete()
}
