package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.filesystem.FilePrimitive
import io.landedor.core.filesystem.dirOrFile
import io.landedor.core.filesystem.file
import io.realm.kotlin.types.RealmObject
import java.nio.file.Path

/**
 * One row of the content index: the id and key of a content's meta, and where its file or
 * directory is, relative to the project content, as of its last import.
 */
class RealmContent : RealmObject {
    var id: String = ""
    var key: String = ""
    var path: String = ""
    var lastModified: Long = 0

    /**
     * The file or directory was changed since it was indexed.
     */
    fun needsImport(imported: FilePrimitive) = imported.lastModified != lastModified

    fun update(project: Project, imported: FilePrimitive) {
        path = relativePath(project, imported)
        lastModified = imported.lastModified
    }

    fun contentExistsIn(project: Project) = contentPathIn(project).dirOrFile() != null

    /**
     * The meta beside the content, or null when there is none.
     */
    fun toMetaIn(project: Project): Metadata? = file(contentPathIn(project).toMetaPath())
        .takeIf { it.exists }
        ?.let(::metaFrom)

    override fun toString() = "$id  $key  $path  $lastModified"

    private fun contentPathIn(project: Project) = project.absolutePathForContent(Path.of(path))
}

/**
 * Builds an unmanaged RealmContent with the file's path relative to the project content and its
 * lastModified.
 */
fun content(id: String, key: String, project: Project, imported: FilePrimitive): RealmContent {
    val content = RealmContent()
    content.id = id
    content.path = relativePath(project, imported)
    content.key = key
    content.lastModified = imported.lastModified
    return content
}

internal fun relativePath(
    project: Project,
    imported: FilePrimitive
) = project.relativePathToContent(imported.path).toString()
