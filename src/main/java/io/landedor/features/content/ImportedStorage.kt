/*
 * Maps file extensions to importers and turns project files into ".vex" files in the project's
 * imported directory, one file per content id. setup must run before import, because import calls
 * the lateinit contentCreator once it finds an importer. Callers wrap a batch with beforeImport
 * and afterImport, which reach each distinct extension's importer once. The Kotlin importer goes
 * first in the before step and last in the after step.
 */
package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.contents.ContentCreator
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import io.landedor.core.ports.Importer
import java.nio.file.Path

class ImportedStorage(private val project: Project) {

    private lateinit var contentCreator: (String, Path) -> ContentCreator
    private val importers = mutableMapOf<String, Importer>()

    fun setup(contentCreator: (String, Path) -> ContentCreator) {
        this.contentCreator = contentCreator
    }

    fun register(toRegister: List<Importer>) {
        // If two importers declare the same extension, the one registered later replaces the
        // earlier one.
        toRegister.flatMap(::importerWithExtensions).forEach {
            importers[it.first] = it.second
        }
    }

    fun unregister(toUnregister: List<Importer>) {
        // Removal goes by extension, so it drops whichever importer is mapped to that extension at
        // the time.
        toUnregister.flatMap(Importer::extensions).forEach { importers.remove(it) }
    }

    // The Kotlin importer is prepared before all other importers
    suspend fun beforeImport(files: List<File>) {
        val extensions = files.map(File::extension).distinct()

        if (extensions.contains(KOTLIN_EXTENSION)) {
            importers[KOTLIN_EXTENSION]?.beforeImport()
        }
        extensions
            .filter { it != KOTLIN_EXTENSION }
            .mapNotNull { importers[it] }
            .forEach { it.beforeImport() }
    }

    fun import(toImport: File, id: String) {
        // A file whose extension has no importer is skipped and creates no content.
        val importer = importers[toImport.extension] ?: return
        val creator = contentCreator(id, importedPath(id))
        try {
            importer.import(creator, toImport)
        } catch (error: Error) {
            System.err.println(error)
        }
    }

    // The Kotlin importer is finished after all other importers
    fun afterImport(files: List<File>) {
        val extensions = files.map(File::extension).distinct()

        extensions.filter { it != KOTLIN_EXTENSION }
            .mapNotNull { importers[it] }
            .forEach { it.afterImport() }

        if (extensions.contains(KOTLIN_EXTENSION)) {
            importers[KOTLIN_EXTENSION]?.afterImport()
        }
    }

    /**
     * A directory has no imported file, and a deleted content's may already be gone.
     */
    fun remove(id: String) {
        file(importedPath(id)).takeIf { it.exists }?.delete()
    }

    /**
     * An empty presentIds set makes every ".vex" file an orphan, so all of them are deleted.
     */
    fun removeOrphans(presentIds: Set<String>) {
        all()
            .filter { it.isOrphan(presentIds) }
            .forEach(File::delete)
    }

    fun importedPath(id: String): Path {
        // For example, the id "abc" resolves to "abc.vex" inside the imported directory.
        return project.imported.resolve("$id.$IMPORTED_CONTENT_EXTENSION")
    }

    private fun importerWithExtensions(importer: Importer) = importer.extensions.map { it to importer }

    private fun File.isOrphan(presentIds: Set<String>) = shortName !in presentIds

    private fun all(): Sequence<File> {
        return project.imported
            .dir()
            .open {
                // Files with other extensions in the directory are never treated as orphans.
                files.filter { it.extension == IMPORTED_CONTENT_EXTENSION }
            }
    }

    companion object {
        private const val IMPORTED_CONTENT_EXTENSION = "vex"
    }
}
