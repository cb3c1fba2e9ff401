/*
 * Maps content classes to exporters, classifies project paths as content or metadata, and writes
 * contents through the exporter registered for their exact runtime class. Registering another
 * exporter for a class replaces the earlier one, and an export for a class without an exporter
 * does nothing. removeOrphans walks the project's content directory and deletes the metadata files
 * that metaFrom reports as orphaned.
 */
package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.contents.Content
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.FilePrimitive
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.dirOrFile
import io.landedor.core.filesystem.file
import io.landedor.core.ports.Exporter
import java.nio.file.Path
import kotlin.reflect.KClass

class ContentStorage(private val project: Project) {

    private val exporters = mutableMapOf<KClass<*>, Exporter>()

    val exportableContents: List<KClass<*>> get() = exporters.keys.toList()

    fun register(toRegister: List<Exporter>) {
        toRegister.map(::exporterWithClass).forEach { exporter ->
            exporters[exporter.first] = exporter.second
        }
    }

    fun unregister(toUnregister: List<Exporter>) {
        // Removal is by content class, so it drops whichever exporter currently holds that class,
        // even one registered from another list.
        toUnregister.map(Exporter::contentClass).forEach { exporterClass ->
            exporters.remove(exporterClass)
        }
    }

    /**
     * A content path that is neither a file nor a directory gives DeletedOriginalContent, and a
     * meta path that is not a file gives DeletedMeta.
     */
    fun at(path: Path): OriginalContent = when (typeFor(path)) {
        PathType.Content -> contentAt(path)
        PathType.Meta -> metaAt(path)
    }

    fun removeOrphans() {
        // Files are collected during the walk and deleted only after it ends, so the tree does not
        // change while it is being walked.
        val orphanMetas = mutableListOf<File>()
        dir(project.content).walkPostOrder { file ->
            isOrphanMeta(file)?.also(orphanMetas::add)
        }
        orphanMetas.forEach(File::delete)
    }

    /**
     * The lookup uses the exact runtime class, so subclasses find no exporter. For example, a
     * content named Rock whose exporter has extension png maps to Rock.png in the content
     * directory, with no check for an existing file.
     */
    fun newPathFor(content: Content): Path? = exporters[content::class]
        ?.extension
        ?.let { extension -> project.content.resolve("${content.name}.$extension") }

    fun export(
        content: Content,
        path: Path,
    ) {
        exporters[content::class]?.export(content, file(path))
    }

    fun export(
        content: Content,
        file: File,
    ) {
        exporters[content::class]?.also { exporter ->
            if (file.extension == exporter.extension) {
                exporter.export(content, file)
            }
        }
    }

    fun export(
        content: Content,
        directory: Directory,
    ) {
        exporters[content::class]?.also { exporter ->
            val name = nextNameFor(
                startName = content.name,
                extension = exporter.extension,
                folder = directory,
            )
            val path = directory.path.resolve(name)
            exporter.export(content, file(path))
        }
    }

    private fun exporterWithClass(exporter: Exporter): Pair<KClass<*>, Exporter> = exporter.contentClass to exporter

    private fun contentAt(path: Path): OriginalContent = when (val file = path.dirOrFile()) {
        is File -> OriginalContentFile(file)
        is Directory -> OriginalContentDirectory(file)
        else -> DeletedOriginalContent
    }

    private fun metaAt(path: Path): OriginalContent = when (val file = path.dirOrFile()) {
        is File -> MetadataFile(file)
        else -> DeletedMeta
    }

    private fun isOrphanMeta(file: FilePrimitive): File? {
        val isMeta = typeFor(file.path) == PathType.Meta
        // Only files qualify, so a meta path that is a directory is never returned.
        return if (isMeta && file is File && metaFrom(file).isOrphan) file else null
    }

}

internal fun typeFor(path: Path): PathType = if (path.isMeta) PathType.Meta else PathType.Content
