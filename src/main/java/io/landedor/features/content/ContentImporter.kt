/*
 * Keeps a project's content folder in step with a content index and an imported-files store. sync
 * walks the whole content tree, while import and remove react to single paths. Each import pass
 * creates or opens a metadata file for every non-meta entry and keeps only the entries the index
 * says need importing. It updates the index for those entries and hands the files to
 * importedStorage between beforeImport and afterImport. Imported ids and removed paths are sent on
 * the two channels, and close closes the index that every method shares.
 */
package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.contents.Content
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.FilePrimitive
import io.landedor.core.filesystem.dir
import java.nio.file.Path
import kotlinx.coroutines.channels.Channel

class ContentImporter(
    private val project: Project,
    private val importedStorage: ImportedStorage,
    private val originalsStorage: ContentStorage,
    private val onContentImported: Channel<String>,
    private val onContentRemoved: Channel<String>
) {
    internal val index = ContentIndex(project)

    suspend fun sync() {
        // walkPreOrder also yields the content root itself, first, so it is filtered out.
        val sources = project.content.allContentFiles().filterNot { it.path == project.content }
        importContents(sources)
        // Orphan cleanup runs after importing so that freshly written entries count as present;
        // importedStorage runs last because it takes the ids still left in the index after the
        // index's own cleanup.
        originalsStorage.removeOrphans()
        index.removeOrphans()
        importedStorage.removeOrphans(fetchPresentIds())
    }

    suspend fun import(path: Path) {
        println("Import: $path")
        // Only a file or a directory result is imported, and any other result is ignored. A
        // directory imports itself and everything under it, because this walk, unlike the one in
        // sync, keeps its root.
        when (val rawContent = originalsStorage.at(path)) {
            is OriginalContentFile -> importContents(listOf(rawContent.content))
            is OriginalContentDirectory -> importContents(rawContent.directory.path.allContentFiles())
            else -> {}
        }
        println("Imported: $path")
    }

    fun export(content: Content) {
        val indexedContent = index.getById(content.id)
        // Content with no index entry is not exported.
        indexedContent?.let {
            // The indexed path is resolved against the content root to find where the content is
            // written.
            val exportPath = project.content.resolve(it.path)
            originalsStorage.export(content, exportPath)
        }
    }

    fun export(content: Content, file: File) {
        originalsStorage.export(content, file)
    }

    fun export(content: Content, directory: Directory) {
        originalsStorage.export(content, directory)
    }

    suspend fun remove(path: Path) {
        println("Removing:  $path")
        // A deleted original drops its imported data and its meta, while a deleted meta rebuilds
        // or clears the index. The removal event is sent whichever branch ran, including when
        // neither matched.
        when (val rawContent = originalsStorage.at(path)) {
            is DeletedOriginalContent -> removeContent(path)
            is DeletedMeta -> removeMeta(path)
            else -> {}
        }
        onContentRemoved.send(path.toString())
        println("Importing done")
    }

    fun importedPathByKey(key: String): Path? {
        // Yields null when the key is not in the index; otherwise the key's id is looked up in
        // imported storage.
        return index.getByKey(key)?.id?.let { importedStorage.importedPath(it) }
    }

    fun importedPathById(id: String) = importedStorage.importedPath(id)

    fun contentPathById(id: String): Path? {
        return index.getById(id)?.path?.let { Path.of(it) }
    }

    fun show() {
        println("Content index:")
        index.getAll().forEach { println(it) }
        println()
    }

    fun close() {
        index.close()
    }

    // Collects every file and directory below this path, parents before their children.
    private fun Path.allContentFiles(): List<FilePrimitive> {
        val files = mutableListOf<FilePrimitive>()
        dir(this).walkPreOrder { files.add(it) }
        return files
    }

    private suspend fun importContents(contents: List<FilePrimitive>) {
        val filesWithMetas = generateMetas(contents)
        val toImport = filterNeededImports(filesWithMetas)
        val filesToImport = filterFiles(toImport)
        // Only File entries reach the before and after hooks, so directories update the index but
        // never reach importedStorage.
        importedStorage.beforeImport(filesToImport)
        toImport.forEach { (content, meta) ->  importContentWithId(content, meta) }
        importedStorage.afterImport(filesToImport)
    }

    private fun generateMetas(files: List<FilePrimitive>): List<Pair<FilePrimitive, Metadata>> {
        // Meta files are skipped as sources, and a meta is created or opened for every other entry
        // even if it later turns out to need no import.
        return files.filterNot { it.path.isMeta }.map { it to it.updateMetaFor() }
    }

    private fun filterNeededImports(filesWithMetas: List<Pair<FilePrimitive, Metadata>>): List<Pair<FilePrimitive, Metadata>> {
        return filesWithMetas.filter { (content, meta) -> index.needsImport(meta.id, content) }
    }

    private fun filterFiles(toImport: List<Pair<FilePrimitive, Metadata>>): List<File> {
        return toImport.map { it.first }.filterIsInstance<File>()
    }

    private suspend fun importContentWithId(toImport: FilePrimitive, meta: Metadata) {
        // The index is updated for directories too, before the type check returns early for them.
        index.update(meta.id, meta.key, toImport)
        if (toImport !is File) return
        importedStorage.import(toImport, meta.id)
        // send may suspend, so the import loop can wait on the channel's consumer.
        onContentImported.send(meta.id)
    }

    private fun createNewPathIfExporterExists(content: Content): Path? {
        return originalsStorage.newPathFor(content)?.also {
            it.createOrOpenMetaFor(content.name, content.id)
        }
    }

    private fun fetchPresentIds(): Set<String> = index.getAll().map { it.id }.toSet()

    private suspend fun removeContent(path: Path) {
        println("Remove content or directory at $path")
        path.checkMetaFor {
            // The meta's id selects which imported data to drop before the meta itself is removed.
            importedStorage.remove(it.id)
            it.remove()
        }
    }

    private suspend fun removeMeta(path: Path) {
        println("Removed meta at $path")
        val contentPath = path.toContentPath()
        // If the content still exists, its meta is regenerated by reimporting; otherwise every
        // index entry at and under the path is deleted.
        when (val rawContent = originalsStorage.at(contentPath)) {
            is OriginalContentFile -> reimport(rawContent.content)
            is OriginalContentDirectory -> reimport(rawContent.directory)
            else -> deleteIndex(contentPath)
        }
    }

    private suspend fun reimport(content: FilePrimitive) {
        val contentPath = content.path
        import(contentPath)
        contentPath.checkMetaFor {
            // Import has just written a meta for this path, and its id is used to clear duplicate
            // index entries for the path.
            index.removeDuplicates(it.id, contentPath)
        }
    }

    private suspend fun deleteIndex(contentPath: Path) {
        // Imported data is removed for each entry at the path before the tree is removed from the
        // index, since the lookup needs those entries.
        index.getByPath(contentPath).forEach { importedStorage.remove(it.id) }
        index.removeTreeByPath(contentPath)
    }

    private fun FilePrimitive.updateMetaFor(): Metadata {
        return this.path.createOrOpenMetaFor().checkDuplicates(this.path)
    }

    private fun Metadata.checkDuplicates(path: Path): Metadata {
        // If the index already holds this id for a different path, for example after a meta file
        // was copied, the meta is recreated instead of being reused.
        return if (index.hasDuplicates(id, path)) this.recreate() else this
    }
}
