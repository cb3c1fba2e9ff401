/*
 * Draws the scene tree each frame as nested ImGui tree nodes and saves each node's expanded flag
 * to a JSON configuration. Editor shortcuts and the context menu pass the selected or hovered
 * nodes to SceneActions. Dragging nodes moves state from Ready to Dragging. Dropping them on a
 * node stores the move in MovingState and sets state to Dropped. The move is applied only in
 * resolveTreeOperations, after the whole tree has been walked, so the tree does not change while
 * dfsWalk is still visiting it.
 */
package io.landedor.editor.tabs.scene

import imgui.ImGui
import imgui.flag.ImGuiCond
import imgui.flag.ImGuiStyleVar
import io.landedor.core.configuration.Configuration
import io.landedor.core.configuration.Configurations
import io.landedor.core.configuration.fail
import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.filesystem.File
import io.landedor.core.services.globalService
import io.landedor.editor.Selection
import io.landedor.editor.actions.SceneActions
import io.landedor.editor.chooseTargets
import io.landedor.editor.listElementsFlagsFor
import io.landedor.editor.processSelection
import io.landedor.editor.tabs.EditorTab
import io.landedor.editor.tabs.scene.state.Hovering
import io.landedor.editor.tabs.scene.state.MovingState
import io.landedor.ui.drop
import io.landedor.ui.menuItem
import io.landedor.ui.tag
import io.landedor.ui.windowPopup
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.reflect.full.findAnnotations

class SceneTab : EditorTab {
    private val sceneActions = SceneActions()

    private enum class State {
        Ready,
        Dragging,
        Dropped
    }

    override val name: String = "Scene"

    /**
     * Ready, then Dragging while a drag payload is built, then Dropped once nodes are accepted on
     * a target; resolveMove sets it back to Ready.
     */
    private var state = State.Ready
    private val renameView = RenameView<Node>()
    private val movingState = MovingState(sceneActions)
    private var hovering = Hovering<Node>()

    /**
     * True from startRenaming until the rename is accepted or canceled.
     */
    override val disableShortcuts: Boolean
        get() = renameView.isRenaming()

    private val scene = globalService<Scene>()
    private val configurations = globalService<Configurations>()
    private val sceneConfig = run {
        val configName = SceneTabConfiguration::class.findAnnotations<Configuration>().firstOrNull()?.name
            ?: fail(SceneTabConfiguration::class.simpleName)

        configurations.loadByName(configName) {
            configurations.json.decodeFromString<SceneTabConfiguration>(it)
        } ?: SceneTabConfiguration().also {
            configurations.saveWithName(configName, configurations.json.encodeToString<SceneTabConfiguration>(it))
        }
    }.also { globalService(it) }

    private val nodeSelection = Selection<Node>()

    @Suppress("UNCHECKED_CAST")
    override val selection: Selection<Content>
        get() = nodeSelection as Selection<Content>

    init {
        sceneActions.loadLastScene()
    }

    /**
     * Order matters. The context menu reads the hovering and selection gathered while drawing the
     * nodes. A drop recorded during the walk is resolved after it. clearUnmarked runs last, once
     * every node has been drawn this frame.
     */
    override fun show() {
        hovering.checkWindow()
        showNodes()
        showContextMenu()
        resolveTreeOperations()
        nodeSelection.clearUnmarked()
    }

    override fun cut() {
        sceneActions.cut(nodeSelection.get())
        // Unlike copy and paste, cut also empties the selection afterwards.
        nodeSelection.clear()
    }

    override fun copy() {
        sceneActions.copy(nodeSelection.get())
    }

    override fun paste() {
        sceneActions.paste(nodeSelection.get())
    }

    override fun create() {
        sceneActions.createChild(nodeSelection.get())
    }

    override fun duplicate() {
        sceneActions.duplicate(nodeSelection.get())
    }

    override fun rename() {
        // Does nothing unless exactly one node is selected.
        if (nodeSelection.get().size == 1) enterRename(nodeSelection.get().first())
    }

    override fun delete() {
        sceneActions.delete(nodeSelection.get())
    }

    private fun debug() {
        ImGui.text("State: $state")
        ImGui.text("Hovering: ${hovering.current?.name}")
        ImGui.text("Root hash: ${scene.root.hashCode()}")
        ImGui.text("Root children hash: ${scene.root.children.hashCode()}")
    }

    private fun showNodes() {
        pushIndentation()
        // The first callback draws a node and returns its expanded flag; the second pops the tree
        // node.
        scene.root.dfsWalk(
            { handleExpandedState(it.id, startNode(it)) },
            { endNode() }
        )
        popIndentation()
    }

    private fun pushIndentation() {
        // Indent per tree level is the width of "m" in the current font; popIndentation must
        // follow the walk to balance this push.
        ImGui.pushStyleVar(
            ImGuiStyleVar.IndentSpacing,
            ImGui.calcTextSize("m").x
        )
    }

    private fun popIndentation() {
        ImGui.popStyleVar()
    }

    private fun handleExpandedState(id: String, expanded: Boolean): Boolean {
        // The lambda re-reads the configuration name and writes the whole sceneConfig as JSON
        // under it.
        sceneConfig.updateOpened(id, expanded) {
            val configName = SceneTabConfiguration::class.findAnnotations<Configuration>().firstOrNull()?.name
                ?: fail(SceneTabConfiguration::class.simpleName)

            configurations.saveWithName(
                configName,
                configurations.json.encodeToString(sceneConfig),
            )
        }
        return expanded
    }

    private fun showContextMenu() {
        // Create, Delete, Duplicate, Cut, Copy and Paste act on targets. Rename uses only the
        // hovered node and is disabled when no node is hovered.
        val targets = chooseTargets(nodeSelection, hovering)
        val singleTarget = hovering.current

        windowPopup("Nodes") {
            menuItem("Create") {
                sceneActions.createChild(targets)
            }

            menuItem("Delete") {
                sceneActions.delete(targets)
            }

            menuItem(
                label = "Rename",
                enabled = singleTarget != null,
                contents = { enterRename(singleTarget) }
            )

            menuItem("Duplicate") {
                sceneActions.duplicate(targets)
            }

            menuItem("Cut") {
                sceneActions.cut(targets)
            }

            menuItem("Copy") {
                sceneActions.copy(targets)
            }

            menuItem("Paste") {
                sceneActions.paste(targets)
            }
        }
    }

    private fun enterRename(target: Node?) {
        target?.let {
            renameView.startRenaming(it, it.name)
        }
    }

    private fun resolveTreeOperations() {
        // Runs only in a frame in which dropNodesOn accepted a drop.
        if (state != State.Dropped) return
        resolveMove()
    }

    private fun resolveMove() {
        // Shift held when the drop is resolved puts the moved nodes after the target as siblings;
        // otherwise they become the target's first children.
        val keyShift = ImGui.getIO().keyShift
        if (keyShift) {
            movingState.resolveMoveAsNextSibling()
        } else {
            movingState.resolveMoveAsFirstChild()
        }
        state = State.Ready
    }

    private fun startNode(node: Node): Boolean {
        // With ImGuiCond.Once, the saved open state is applied only the first time a node is
        // shown; after that, ImGui keeps its own open state.
        ImGui.setNextItemOpen(sceneConfig.isOpen(node), ImGuiCond.Once)
        val open = if (!renameView.isRenaming(node)) regularTreeNode(node) else renamingTreeNode(node)

        // While renaming, the last submitted item is the name input rather than the tree row.
        processSelection(node, nodeSelection)
        hovering.checkCurrent(node)
        // The payload tag is built from Node's qualified name, and the node names are listed as
        // the drag tooltip.
        if (ImGui.beginDragDropSource()) {
            ImGui.setDragDropPayload(
                tag(Node::class.qualifiedName!!),
                dragNodes(nodeSelection, hovering)
            )
            ImGui.endDragDropSource()
        }
        drop {
            // Dropped files are loaded as new nodes under this node, and dropped nodes go to
            // dropNodesOn.
            accept<File> { dropFilesOn(it, node) }
            accept<Node> { dropNodesOn(it, node) }
        }

        return open
    }

    private fun regularTreeNode(node: Node): Boolean = ImGui.treeNodeEx(node.id, flags(node), node.name)

    private fun renamingTreeNode(node: Node): Boolean {
        // The label is empty because the name input is drawn on the same line by doRenaming.
        val open = ImGui.treeNodeEx(node.id, flags(node), "")
        renameView.doRenaming(sceneActions::rename)
        return open
    }

    private fun dragNodes(selection: Selection<Node>, hovering: Hovering<Node>): List<Node> {
        return chooseTargets(selection, hovering)
            .onEach { ImGui.text(it.name) }
            .also { state = State.Dragging }
    }

    private fun dropNodesOn(toMove: List<Node>, target: Node) {
        // Dropping is refused when any dragged node is the target or isAncestorOf it, so a node
        // cannot move into its own subtree.
        if (toMove.any { it == target || it.isAncestorOf(target) }) return
        // The move is only recorded here and is carried out by resolveMove after the walk.
        movingState.setNodes(toMove, target)
        state = State.Dropped
    }

    private fun dropFilesOn(files: List<File>, node: Node) {
        sceneActions.loadNodes(files, node)
    }

    private fun endNode() {
        ImGui.treePop()
    }

    /**
     * The first argument tells whether the node has any children.
     */
    private fun flags(node: Node) = listElementsFlagsFor(node.children.any(), node, nodeSelection)
}
