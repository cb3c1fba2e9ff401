/*
 * Copies bundled class-path resources into the project's engine content folder, once. The
 * resources.index file gives the list: its first non-empty line is a base name and every later
 * non-empty line is a resource path. import resolves a target directory from the base name. Only
 * when that directory does not yet exist does it create it and write each resource's bytes beneath
 * it, after creating or opening a meta entry named from the base name and path.
 */
package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import kotlin.io.readBytes

class ResourcesImporter {

  fun import(
    project: Project,
    classLoader: ClassLoader
  ) {
    val (baseName, resources) = indexedFiles(classLoader)
    val path = project.engineContent.resolve(baseName)
    val target = dir(path)
    // An existing target directory skips the whole import, so changed or new resources are not
    // copied over it.
    if (!target.exists) {
      target.create()
      resources.forEach { resource ->
        importResource(
          classLoader = classLoader,
          baseName = baseName,
          resource = resource,
          target = target
        )
      }
    }
  }

  private fun importResource(
    classLoader: ClassLoader,
    baseName: String,
    resource: String,
    target: Directory
  ) {
    // A resource that the class loader cannot find is skipped silently.
    getBytes(classLoader, resource)?.let { bytes ->
      resourceToContent(baseName, resource, target, bytes)
    }
  }

  private fun resourceToContent(
    baseName: String,
    resource: String,
    target: Directory,
    bytes: ByteArray
  ) {
    // For base name core and resource textures/a.png, this gives core.textures.a.png.
    val name = "$baseName.${resource.replace("/", ".")}"
    val path = target.path.resolve(resource)
    path.createOrOpenMetaFor(name)
    file(path).writeBytes(bytes)
  }

  private fun getBytes(
    classLoader: ClassLoader,
    resource: String
  ): ByteArray? {
    return classLoader.getResource(resource)?.let { url ->
      url.readBytes()
    }
  }

  private fun indexedFiles(classLoader: ClassLoader): Pair<String, List<String>> {
    val lines = indexLines(classLoader)
    val baseName = lines?.firstOrNull() ?: ""
    // With no index file, the file list is empty, so the import only creates the directory.
    val files = lines?.drop(1) ?: emptyList()
    return Pair(baseName, files)
  }

  private fun indexLines(
    classLoader: ClassLoader
  ): List<String>? {
    // Blank lines are dropped, so the base name is the first line that has text.
    return classLoader.getResource("resources.index")?.let { url ->
      String(url.readBytes(), Charsets.UTF_8).lines().filter { it.isNotEmpty() }
    }
  }

}
