package io.landedor.editor.actions

import io.landedor.core.Project
import io.landedor.core.configuration.Configurations
import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.node
import io.landedor.core.decodeFromText
import io.landedor.core.encodeToText
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import io.landedor.core.services.globalService
import io.landedor.editor.tabs.scene.SceneTabConfiguration
import io.landedor.editor.transfer.TransferContents
import io.landedor.editor.transfer.TransferData
import io.landedor.editor.transfer.transfer
import io.landedor.features.content.ContentRegistry
import io.landedor.features.content.nextNameFor
import io.landedor.ui.Clipboard
import java.nio.file.Path

/**
 * What the scene tab and the menu do to the scene's nodes. Each change of the tree is one undo
 * step that records the parents it changes.
 */
class SceneActions {
    private val scene: Scene = globalService()
    private val content: Content = globalService()
    private val clipboard: Clipboard = globalService()
    private val configurations: Configurations = globalService()
    private val project: Project = globalService()
    private val registry: ContentRegistry = globalService()
    private val undoStack: UndoStack = globalService()
    private val contentActions = ContentActions()

    /**
     * Shared with the scene tab, which writes it back when nodes are expanded.
     */
    private val sceneConfig: SceneTabConfiguration get() = globalService()

    /**
     * Writes the scene to the file it was loaded from, or to a new file in the content folder,
     * which is then the scene loaded at start.
     */
    fun save() {
        val path = sceneConfig.lastSceneOpened?.let { project.absolutePathForContent(Path.of(it)) }
            ?: project.content.resolve(nextNameFor(scene.root.name, SCENE_EXTENSION, dir(project.content)))
        content.save(scene.root, file(path))
        sceneConfig.lastSceneOpened = project.relativePathToContent(path).toString()
        configurations.save(sceneConfig)
    }

    fun loadLastScene() {
        val path = sceneConfig.lastSceneOpened ?: return
        val root = contentActions.contentFromFile(file(project.absolutePathForContent(Path.of(path))))
        if (root is Node) scene.open(root)
    }

    fun cut(nodes: List<Node>) {
        copy(nodes)
        delete(nodes)
    }

    fun copy(nodes: List<Node>) {
        clipboard.copy(encodeToText<TransferData>(nodes.transfer()))
    }

    /**
     * Adds a copy of the nodes on the clipboard under each target, or under the root.
     */
    fun paste(nodes: List<Node>) {
        val data = try {
            decodeFromText<TransferData>(clipboard.paste())
        } catch (e: Throwable) {
            return
        }
        if (data !is TransferContents) return
        val targets = nodes.ifEmpty { listOf(scene.root) }
        undoStack.frame("Paste") { targets.forEach { record(it) } }
        targets.forEach { target ->
            data.contentTables.forEach { target.attachCopyOf(it) }
        }
    }

    fun createChild(nodes: List<Node>) {
        val targets = nodes.ifEmpty { listOf(scene.root) }
        undoStack.frame("Create node") { targets.forEach { record(it) } }
        targets.forEach { it.attach(content.create("Node") { node() }) }
    }

    /**
     * Each copy goes right after its original; the root has no parent and is not duplicated.
     */
    fun duplicate(nodes: List<Node>) {
        val withParents = nodes.filter { it.parent != null }
        undoStack.frame("Duplicate") { withParents.mapNotNull { it.parent }.distinct().forEach { record(it) } }
        withParents.forEach { node ->
            val parent = node.parent!!
            parent.attach(parent.indexOf(node) + 1, node.clone())
        }
    }

    fun delete(nodes: List<Node>) {
        val withParents = nodes.filter { it.parent != null }
        undoStack.frame("Delete") { withParents.mapNotNull { it.parent }.distinct().forEach { record(it) } }
        withParents.forEach { it.parent?.detach(it) }
    }

    fun rename(node: Node, name: String) {
        undoStack.record(node, "Rename ${node.name} to $name")
        node.name = name
    }

    /**
     * Adds a copy of the scene in each file under the node; files that hold no node are skipped.
     */
    fun loadNodes(files: List<File>, node: Node) {
        val loaded = files.mapNotNull { contentActions.contentFromFile(it) }.filterIsInstance<Node>()
        if (loaded.isEmpty()) return
        undoStack.record(node, "Load nodes into ${node.name}")
        loaded.forEach { node.attach(it.clone()) }
    }

    fun attachAsFirstChildrenOf(nodes: List<Node>, target: Node) {
        move(nodes, target) {
            nodes.reversed().forEach { target.attach(0, it) }
        }
    }

    /**
     * The root has no siblings, so nothing moves next to it.
     */
    fun attachAsNextSiblingsOf(nodes: List<Node>, target: Node) {
        val parent = target.parent ?: return
        move(nodes, parent) {
            nodes.reversed().forEach {
                // Detached first, so the target's index is the one after the node has left.
                it.parent?.detach(it)
                parent.attach(parent.indexOf(target) + 1, it)
            }
        }
    }

    private fun move(nodes: List<Node>, newParent: Node, attach: () -> Unit) {
        undoStack.frame("Move nodes to ${newParent.name}") {
            (nodes.mapNotNull { it.parent } + newParent).distinct().forEach { record(it) }
        }
        attach()
    }

    /**
     * Contents still known keep their instances, so the copied root's attachments find them; the
     * others, as after a restart, are registered from the table. The root is then cloned.
     */
    private fun Node.attachCopyOf(table: ContentTable) {
        val root = table.rootContent as? Node ?: return
        val unknown = table.contents.filter { content.loadByIdOrNull<Content>(it.id) == null }
        if (unknown.isNotEmpty()) registry.register(ContentTable(unknown))
        attach(root.clone())
    }

    companion object {
        private const val SCENE_EXTENSION = "vexn"
    }
}
