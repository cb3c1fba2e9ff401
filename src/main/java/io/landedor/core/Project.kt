/*
 * Derives a project's fixed directory layout from its root: content with an engine subfolder,
 * imported with an index, configuration, and build/libs.
 */
package io.landedor.core

import io.landedor.core.filesystem.getSegments
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.relativeTo

class Project(path: Path) {
    /**
     * The path is resolved against the working directory, so every derived path is absolute. With
     * root /p, relativePathToContent of /p/content/a/b.txt gives a/b.txt.
     */
    val root = path.toAbsolute()
    val name = path.getSegments().last()
    val content = root.resolve("content")
    val engineContent = content.resolve("engine")
    val imported = root.resolve("imported")
    val index = imported.resolve("index")
    val configuration = root.resolve("configuration")
    val buildLibs = root
        .resolve("build")
        .resolve("libs")

    fun relativePathToContent(path: Path) = path.relativeTo(content)

    fun absolutePathForContent(path: Path) = content.resolve(path)

    fun relativizeToImported(path: Path) = path.relativeTo(imported)
}

private fun Path.toAbsolute(): Path {
    return Paths.get(toString()).toAbsolutePath()
}
