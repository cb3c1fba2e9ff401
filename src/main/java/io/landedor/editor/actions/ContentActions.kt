/*
 * Editor actions on content files and directories: create, save, rename, move, copy, duplicate,
 * paste and delete, passed on to the ContentEditor, Content and Clipboard services fetched through
 * globalService. contentFromFile caches the id read from each file's meta file, and the refresh
 * hook in init evicts that entry when the content editor reports the path. Copying encodes
 * TransferData as text on the clipboard; paste decodes it and branches on its subtype. Listing
 * creators and pasting act only when exactly one directory is selected.
 */
package io.landedor.editor.actions

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.core.contents.scene.Node
import io.landedor.core.decodeFromText
import io.landedor.core.encodeToText
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.dirOrFile
import io.landedor.core.filesystem.file
import io.landedor.core.services.globalService
import io.landedor.editor.transfer.Meta
import io.landedor.editor.transfer.TransferContents
import io.landedor.editor.transfer.TransferData
import io.landedor.editor.transfer.TransferFile
import io.landedor.editor.transfer.TransferFiles
import io.landedor.editor.transfer.toMeta
import io.landedor.editor.transfer.transfer
import io.landedor.ui.Clipboard
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class ContentActions {
    private val clipboard: Clipboard = globalService()
    private val contentEditor: ContentEditor = globalService()
    private val content: Content = globalService()
    /**
     * Maps a content file to the id read from its meta file; filled by contentFromFile and emptied
     * entry by entry on refresh.
     */
    private val idCache = mutableMapOf<File, String>()
    private val componentIdMap: ComponentIdMap = globalService()

    init {
        // The callback gets a path string; dropping the entry makes the next contentFromFile
        // re-read the meta file instead of using a stale id.
        contentEditor.onRefresh {
            val popped = idCache.remove(file(Path.of(it)))
            if (popped != null)
                println("removed cached content at ${popped}")
        }
    }

    /**
     * Returns null unless exactly one directory is selected; otherwise one CreateAction per
     * creatable content class, named by its simple name and aimed at that directory.
     */
    fun getCreators(directories: List<Directory>): List<CreateAction>? {
        if (directories.size != 1)
            return null
        val target = directories.first()
        return contentEditor
            .creatableContents()
            .map { CreateAction(it.simpleName!!, target, it, content) }
    }

    fun saveNode(node: Node, file: File) {
        content.save(node, file)
    }

    fun saveNewNodes(
        nodes: List<Node>,
        directory: Directory,
    ) {
        if (nodes.isEmpty())
            return

        nodes.forEach {
            content.save(it, directory)
        }
    }

    /**
     * A cached id is used without checking that the file still exists, so only uncached missing
     * files give null; otherwise the id is decoded from the file's meta text and cached before
     * loading.
     */
    fun contentFromFile(file: File): Content? {
        if (idCache.containsKey(file))
            return content.loadByIdOrNull(idCache[file]!!)
        if (!file.exists)
            return null
        val id = decodeFromText<Meta>(file.toMeta().readText()).id
        idCache[file] = id
        return content.loadByIdOrNull(id)
    }

    /**
     * Not cached: reads the meta file on every call and returns the first component class
     * registered under that id, or null when none is.
     */
    fun componentClassFromFile(file: File): KClass<*>? {
        val id = decodeFromText<Meta>(file.toMeta().readText()).id
        return componentIdMap.getComponentsById(id).firstOrNull()
    }

    fun rename(original: File, newName: String) {
        contentEditor.renameContent(original, newName)
    }

    fun rename(original: Directory, newName: String) {
        contentEditor.renameDirectory(original, newName)
    }

    fun moveFiles(targets: List<File>, toDirectory: Directory) {
        targets.forEach { contentEditor.moveContent(it, toDirectory) }
    }

    fun moveDirectories(targets: List<Directory>, toDirectory: Directory) {
        // If any target is an ancestor of the destination, as isAncestorOf reports, nothing is
        // moved at all, so no partial move happens and no directory goes into its own subtree.
        if (targets.any { it.isAncestorOf(toDirectory) }) {
            return
        }
        targets.forEach { contentEditor.moveDirectory(it, toDirectory) }
    }

    fun copyFiles(files: List<File>) {
        clipboard.copy(encodeToText<TransferData>(files.transfer()))
    }

    fun copyDirectories(directories: List<Directory>) {
        clipboard.copy(encodeToText<TransferData>(directories.transfer()))
    }

    fun duplicateFiles(files: List<File>) {
        // Each copy lands in the file's own parent directory; the !! throws for a path without a
        // parent.
        files.forEach { contentEditor.copyContent(it, dir(it.path.parent!!)) }
    }

    fun duplicateDirectories(directories: List<Directory>) {
        directories.forEach { contentEditor.copyDirectory(it, dir(it.path.parent!!)) }
    }

    fun paste(directories: List<Directory>) {
        val fromClipboard = clipboard.paste()
        // Clipboard text that doesn't decode as TransferData, such as ordinary text, is ignored
        // without error.
        val data = try {
            decodeFromText<TransferData>(fromClipboard)
        } catch (e: Throwable) {
            return
        }
        when (data) {
            is TransferFiles -> copyFilesTo(data.files, directories)
            is TransferContents -> createFilesFrom(data.contentTables, directories)
        }
    }

    fun deleteFiles(files: List<File>) {
        files.forEach { it.delete() }
    }

    fun deleteDirectories(directories: List<Directory>) {
        directories.forEach { it.delete() }
    }

    private fun copyFilesTo(files: List<TransferFile>, directories: List<Directory>) {
        if (directories.size != 1)
            return
        val target = directories.first()
        // A copied directory is transferred as its path too, and is copied whole.
        files.mapNotNull { it.file.path.dirOrFile() }.forEach {
            when (it) {
                is Directory -> contentEditor.copyDirectory(it, target)
                is File -> contentEditor.copyContent(it, target)
            }
        }
    }

    private fun createFilesFrom(contentTables: List<ContentTable>, directories: List<Directory>) {
        if (directories.size != 1)
            return
        val target = directories.first()
        // Only each table's root content is saved into the target directory.
        contentTables.forEach { content.save(it.rootContent, target) }
    }

    class CreateAction(
        val name: String,
        private val directory: Directory,
        private val contentClass: KClass<*>,
        private val content: Content,
    ) {
        fun create() {
            // Requires a primary constructor; it is called with the create block's receiver as its
            // sole argument, and the result is cast to Content before saving.
            val constructor = contentClass.primaryConstructor!!

            val instance = content.create(contentClass.simpleName!!) {
                constructor.call(this) as Content
            }
            content.save(instance, directory)
            println("Created content new$name at dir ${directory.path} of type ${contentClass.simpleName}")
        }
    }
}
