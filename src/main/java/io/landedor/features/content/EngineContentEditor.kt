package io.landedor.features.content

import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.LandedorCreatable
import io.landedor.core.decodeFromText
import io.landedor.core.encodeToText
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.moveTo
import kotlin.reflect.KClass
import kotlin.reflect.full.hasAnnotation

/**
 * Edits the files of the content folder. A file moves and renames together with its meta, so it
 * keeps its id; a copy gets no meta, so it is imported under a new id.
 */
class EngineContentEditor(
    private val onContentImported: Channel<String>,
    private val onContentRemoved: Channel<String>,
    private val contentStorage: ContentStorage,
) : ContentEditor {

    private val refreshListeners = mutableListOf<(String) -> Unit>()

    /**
     * Hands every imported id and removed path to the refresh listeners until both channels are
     * closed.
     */
    suspend fun start() = coroutineScope {
        launch { for (id in onContentImported) refresh(id) }
        launch { for (path in onContentRemoved) refresh(path) }
    }

    override fun creatableContents(): List<KClass<*>> = contentStorage.exportableContents
        .filter { it.hasAnnotation<LandedorCreatable>() }

    override fun saveContent(content: ContentTable, file: File) {
        file.writeText(encodeToText(content))
    }

    override fun loadContent(file: File): ContentTable = decodeFromText(file.readText())

    override fun copyContent(original: File, to: Directory) {
        original.path.copyTo(to.path.resolve(nextNameFor(original.shortName, original.extension, to)))
    }

    override fun renameContent(original: File, newName: String) {
        moveWithMeta(original.path, original.path.resolveSibling(newName))
    }

    override fun moveContent(original: File, to: Directory): File {
        val moved = to.path.resolve(original.name)
        moveWithMeta(original.path, moved)
        return file(moved)
    }

    override fun copyDirectory(original: Directory, to: Directory) {
        val copy = to.path.resolve(nextNameFor(original.name, "", to))
        Files.walk(original.path).use { paths ->
            paths.filter { !it.isMeta }.forEach { it.copyTo(copy.resolve(original.path.relativize(it))) }
        }
    }

    override fun renameDirectory(original: Directory, newName: String) {
        moveWithMeta(original.path, original.path.resolveSibling(newName))
    }

    override fun moveDirectory(original: Directory, to: Directory): Directory {
        val moved = to.path.resolve(original.name)
        moveWithMeta(original.path, moved)
        return dir(moved)
    }

    override fun onRefresh(action: (String) -> Unit) {
        refreshListeners.add(action)
    }

    private fun refresh(idOrPath: String) {
        refreshListeners.forEach { it(idOrPath) }
    }

    /**
     * The meta goes first: once the watcher has seen both moves, the meta's removal has dropped the
     * old path from the index, so the content keeps its id at the new path.
     */
    private fun moveWithMeta(from: Path, to: Path) {
        from.toMetaPath().takeIf(Files::exists)?.moveTo(to.toMetaPath())
        from.moveTo(to)
    }
}
