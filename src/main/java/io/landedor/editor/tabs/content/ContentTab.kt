package io.landedor.editor.tabs.content

import imgui.ImGui
import io.landedor.core.Project
import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Node
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.FilePrimitive
import io.landedor.core.filesystem.dir
import io.landedor.core.services.globalService
import io.landedor.editor.Selection
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.chooseTargets
import io.landedor.editor.listElementsFlagsFor
import io.landedor.editor.processSelection
import io.landedor.editor.tabs.EditorTab
import io.landedor.editor.tabs.scene.RenameView
import io.landedor.editor.tabs.scene.state.Hovering
import io.landedor.features.content.isMeta
import io.landedor.ui.drag
import io.landedor.ui.drop
import io.landedor.ui.menu
import io.landedor.ui.menuItem
import io.landedor.ui.popup
import io.landedor.ui.windowPopup

/**
 * Tree view of the project's content folder, read from the disk every frame so that it follows
 * the watcher and the actions. It supports selection, inline rename, file and directory drags, and
 * drops of files, directories and scene nodes.
 */
class ContentTab : EditorTab {
    private val contentActions = ContentActions()

    override val name: String = "Content"

    private val root = dir(globalService<Project>().content)
    private val renameView = RenameView<FilePrimitive>()
    private val hovering = Hovering<FilePrimitive>()
    private val fileSelection = Selection<FilePrimitive>()
    private val contentSelection = Selection<Content>()
    /**
     * Set by the create action, which runs outside this tab's window; the popup is opened in show.
     */
    private var creating = false
    /**
     * Drops and renames move what is being drawn, so they are applied once the tree is drawn.
     */
    private var treeOperation: (() -> Unit)? = null

    override val disableShortcuts: Boolean
        get() = renameView.isRenaming()

    /**
     * The contents of the selected files, so the properties tab shows them.
     */
    override val selection: Selection<Content>
        get() = contentSelection

    override fun show() {
        hovering.checkWindow()
        showDirectory(root)
        resolveTreeOperation()
        showContextMenu()
        showCreateMenu()
        fileSelection.clearUnmarked()
        updateContentSelection()
    }

    override fun copy() {
        copy(fileSelection.get())
    }

    override fun paste() {
        contentActions.paste(fileSelection.get().filterIsInstance<Directory>())
    }

    override fun create() {
        creating = true
    }

    override fun duplicate() {
        duplicate(fileSelection.get())
    }

    override fun rename() {
        if (fileSelection.get().size == 1) enterRename(fileSelection.get().first())
    }

    override fun delete() {
        delete(fileSelection.get())
    }

    private fun showDirectory(directory: Directory) {
        // Meta files go with their content and are not shown. Directories come before files.
        val (files, directories) = directory.open {
            files.filterNot { it.path.isMeta }.sortedBy { it.name }.toList() to directories.sortedBy { it.name }.toList()
        }
        if (!startItem(directory, files.isNotEmpty() || directories.isNotEmpty())) return
        directories.forEach { showDirectory(it) }
        files.forEach { if (startItem(it, false)) ImGui.treePop() }
        ImGui.treePop()
    }

    private fun startItem(element: FilePrimitive, hasChildren: Boolean): Boolean {
        val flags = listElementsFlagsFor(hasChildren, element, fileSelection)
        // While renaming, the label is empty and the input field is drawn on the same line in its
        // place.
        val open = if (!renameView.isRenaming(element)) {
            ImGui.treeNodeEx(element.path.toString(), flags, element.name)
        } else {
            ImGui.treeNodeEx(element.path.toString(), flags, "").also {
                renameView.doRenaming { target, newName -> treeOperation = { rename(target, newName) } }
            }
        }

        processSelection(element, fileSelection)
        hovering.checkCurrent(element)
        // The drag source and drop target attach to the last submitted item, so they must follow
        // the tree node directly.
        when (element) {
            is File -> {
                drag<File> { dragged().filterIsInstance<File>() }
                drop { accept<Node> { dropNodesOn(it, element) } }
            }
            is Directory -> {
                drag<Directory> { dragged().filterIsInstance<Directory>() }
                drop {
                    accept<File> { treeOperation = { contentActions.moveFiles(it, element) } }
                    accept<Directory> { treeOperation = { contentActions.moveDirectories(it, element) } }
                    accept<Node> { treeOperation = { contentActions.saveNewNodes(it, element) } }
                }
            }
        }

        return open
    }

    private fun resolveTreeOperation() {
        treeOperation?.invoke()
        treeOperation = null
    }

    private fun showContextMenu() {
        val targets = chooseTargets(fileSelection, hovering)
        // Rename works on the hovered element only, not on the selection.
        val singleTarget = hovering.current

        windowPopup("Contents") {
            menu("Create") {
                showCreators(targets)
            }

            menuItem("Delete") {
                delete(targets)
            }

            menuItem(
                label = "Rename",
                enabled = singleTarget != null,
                contents = { enterRename(singleTarget) }
            )

            menuItem("Duplicate") {
                duplicate(targets)
            }

            menuItem("Copy") {
                copy(targets)
            }

            menuItem("Paste") {
                contentActions.paste(targets.filterIsInstance<Directory>())
            }
        }
    }

    private fun showCreateMenu() {
        if (creating) ImGui.openPopup("Create")
        creating = false
        popup("Create") { showCreators(fileSelection.get()) }
    }

    /**
     * getCreators gives nothing unless exactly one directory is targeted.
     */
    private fun showCreators(targets: List<FilePrimitive>) {
        contentActions.getCreators(targets.filterIsInstance<Directory>())?.forEach {
            menuItem(it.name) { it.create() }
        }
    }

    /**
     * The clipboard holds one list: the files, or the directories when no file is targeted.
     */
    private fun copy(targets: List<FilePrimitive>) {
        val files = targets.filterIsInstance<File>()
        if (files.isNotEmpty()) contentActions.copyFiles(files)
        else contentActions.copyDirectories(targets.filterIsInstance<Directory>())
    }

    /**
     * The content folder itself, like the scene's root, is neither duplicated nor deleted.
     */
    private fun duplicate(targets: List<FilePrimitive>) {
        contentActions.duplicateFiles(targets.filterIsInstance<File>())
        contentActions.duplicateDirectories(targets.filterIsInstance<Directory>() - root)
    }

    private fun delete(targets: List<FilePrimitive>) {
        contentActions.deleteFiles(targets.filterIsInstance<File>())
        contentActions.deleteDirectories(targets.filterIsInstance<Directory>() - root)
    }

    /**
     * A path that is gone, such as the old name of a file renamed with the same Enter press, is not
     * renamed: it is never drawn again, so its renaming would never end.
     */
    private fun enterRename(target: FilePrimitive?) {
        target?.takeIf { it != root && it.exists }?.let {
            renameView.startRenaming(it, it.name)
        }
    }

    private fun rename(target: FilePrimitive, newName: String) = when (target) {
        is File -> contentActions.rename(target, newName)
        is Directory -> contentActions.rename(target, newName)
    }

    private fun dragged(): List<FilePrimitive> = chooseTargets(fileSelection, hovering)
        .onEach { ImGui.text(it.name) }

    /**
     * Only a file that holds a node takes a dropped node, which is saved over it.
     */
    private fun dropNodesOn(nodes: List<Node>, file: File) {
        if (contentActions.contentFromFile(file) is Node) contentActions.saveNode(nodes.first(), file)
    }

    private fun updateContentSelection() {
        contentSelection.clear()
        fileSelection.get()
            .filterIsInstance<File>()
            .mapNotNull(contentActions::contentFromFile)
            .forEach(contentSelection::toggle)
    }
}
