@file:JvmName("RealmContentKt")

package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.filesystem.FilePrimitive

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
