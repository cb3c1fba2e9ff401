/*
 * Shows the properties of whatever each editor tab has selected, grouped by tab under a header
 * with separators. It builds one graph of actions and views up front, all sharing the same undo
 * stack and drag state. Each frame it walks the selected contents and picks a view by type: nodes,
 * voxel palettes, or generic content.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui.dummy
import imgui.ImGui.indent
import imgui.ImGui.separator
import imgui.ImGui.unindent
import imgui.flag.ImGuiCol
import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Node
import io.landedor.core.services.globalService
import io.landedor.editor.Editor
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.actions.NodeActions
import io.landedor.editor.actions.PropertyActions
import io.landedor.editor.actions.UndoStack
import io.landedor.editor.tabs.EditorTab
import io.landedor.graphics.voxels.contents.VoxelPalette

class PropertiesTab : EditorTab {

    override val name = "Properties"

    private val editor: Editor = globalService()
    /**
     * Properties initialize in declaration order, so undoStack must be fetched before the actions
     * below that receive it.
     */
    private val undoStack: UndoStack = globalService()

    private val dragValueState = DragState()
    private val contentActions = ContentActions()
    private val nodeActions = NodeActions(undoStack)
    private val propertyActions = PropertyActions(undoStack, dragValueState)
    private val valuePropertyEditor = ValuePropertyEditor(propertyActions)
    private val propertyView = PropertyView(propertyActions, contentActions, valuePropertyEditor)
    private val contentView = ContentView(propertyView)
    private val componentView = ComponentView(propertyView)
    private val transformView = TransformView(valuePropertyEditor)
    private val skyboxView = SkyboxView(valuePropertyEditor)
    private val nodeView = NodeView(componentView, transformView, skyboxView, contentActions, nodeActions)
    private val voxelPaletteView = VoxelPaletteView()

    /**
     * Vertical gap in pixels after each tab group, drawn after separatorsBetweenTabs separators.
     */
    private var spaceBetweenTabs = 20F
    private var separatorsBetweenTabs = 4
    private var spaceBetweenSelections = 15F
    private var separatorsBetweenSelections = 2

    override fun show() {
        // Drag state is refreshed once per frame, before any view reads it.
        dragValueState.update()
        getTabsWithSelections().forEach {
            showTabSelections(it)
            repeat(separatorsBetweenTabs) {
                separator()
            }
            dummy(1F, spaceBetweenTabs)
        }
    }

    private fun getTabsWithSelections(): List<EditorTab> = editor.tabs
        .filter { it.selection != null && !it.selection!!.isEmpty() }

    private fun showTabSelections(tab: EditorTab) {
        // Non-null here, since only tabs that pass the filter above reach this method.
        val selection = tab.selection!!
        val selectionContents = selection.get()
        tabSelectionsHeader(tab.name, selectionContents)
        selectionContents.forEach {
            indent(indentation)
            when (it) {
                is Node -> nodeView.show(it)
                is VoxelPalette -> voxelPaletteView.show(it)
                else -> contentView.show(it)
            }
            unindent(indentation)
            repeat(separatorsBetweenSelections) {
                separator()
            }
            dummy(1F, spaceBetweenSelections)
        }
    }

    private fun tabSelectionsHeader(name: String, selection: List<Content>) =
        title("$name (${elementsSelectedMessage(selection)})", ImGuiCol.Tab)

    /**
     * For a tab named Scene with three selected contents, the header reads "Scene (3 elements
     * selected)".
     */
    private fun elementsSelectedMessage(selection: List<Content>): String = when (selection.size) {
        0 -> "No elements selected"
        1 -> "Single element selected"
        else -> "${selection.size} elements selected"
    }

}
