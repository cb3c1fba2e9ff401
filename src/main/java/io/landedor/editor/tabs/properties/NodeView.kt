/*
 * Renders one scene node in the properties panel: its title and id, a section for each component,
 * and a button that adds components from a menu or from dropped files. Each component section
 * opens with an indent and separators and is unindented after its body. Transform and Skybox are
 * drawn by their own views, and all other components by the generic ComponentView. Adding and
 * removing components goes through NodeActions.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui.button
import imgui.ImGui.dummy
import imgui.ImGui.getCursorPos
import imgui.ImGui.indent
import imgui.ImGui.openPopup
import imgui.ImGui.sameLine
import imgui.ImGui.separator
import imgui.ImGui.setCursorPos
import imgui.ImGui.text
import imgui.ImGui.unindent
import imgui.flag.ImGuiCol
import io.landedor.core.components.ComponentsLoader
import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.Node
import io.landedor.core.filesystem.File
import io.landedor.core.services.globalService
import io.landedor.editor.actions.ContentActions
import io.landedor.editor.actions.NodeActions
import io.landedor.graphics.components.Transform
import io.landedor.graphics.voxels.components.Skybox
import io.landedor.ui.Dropper
import io.landedor.ui.alignRight
import io.landedor.ui.drop
import io.landedor.ui.expandWidth
import io.landedor.ui.menuItem
import io.landedor.ui.popup
import kotlin.reflect.KClass

internal class NodeView(
    private val componentView: ComponentView,
    private val transformView: TransformView,
    private val skyboxView: SkyboxView,
    private val contentActions: ContentActions,
    private val nodeActions: NodeActions,
) {

    /**
     * Separator count used both above each component and below the last one.
     */
    private var componentSeparators = 1
    private var componentBottomSpace = 8F

    fun show(node: Node) {
        title(node.name, ImGuiCol.FrameBg)
        text("id: ${node.id}")
        showComponents(node)
        showNodeSeparator()
        ("add components##" + node.id).let {
            showAddOrDropComponents(it)
            popup(it) { showAddComponentMenu(node) }
            drop { dropComponent(this, node) }
        }
        spacing()
    }

    /**
     * Iterates a copy because the remove button can change node.components in the middle of the
     * loop.
     */
    private fun showComponents(node: Node) = node.components.toList().forEach { component ->
        showComponentSeparator()
        showTitle(component, node)
        when (component) {
            is Transform -> transformView.show(component, node)
            is Skybox -> skyboxView.show(component, node)
            else -> componentView.show(component, node)
        }
        dummy(1F, componentBottomSpace)
        // Balances the indent added by showComponentSeparator.
        unindent(indentation)
    }

    private fun showComponentSeparator() {
        indent(indentation)
        repeat(componentSeparators) { separator() }
        dummy(1F, 0F)
    }

    private fun showTitle(component: Component, node: Node) = titleBox {
        text(component.name)
        sameLine()
        alignRight(crossButtonAlignment)
        if (crossButton(component.id))
            nodeActions.removeComponent(node, component)
    }

    private fun showNodeSeparator() {
        repeat(componentSeparators) { separator() }
        spacing()
    }

    private fun showAddOrDropComponents(id: String) {
        if (button("Add or Drop Component", expandWidth() - 8F, 30F))
            openPopup(id)
    }

    @Suppress("UNCHECKED_CAST")
    private fun showAddComponentMenu(node: Node) = globalService<ComponentsLoader>()
        .components.forEach {
            // simpleName is null for anonymous classes, which is why there is a fallback label.
            menuItem(it.simpleName ?: "<unnamed component>") { nodeActions.addComponent(node, it as KClass<Component>) }
        }

    @Suppress("UNCHECKED_CAST")
    private fun dropComponent(dropper: Dropper, node: Node) = dropper
        .accept<File> {
            it.forEach {
                // Files that don't map to a component class are skipped.
                val kClass = contentActions.componentClassFromFile(it)
                if (kClass != null) nodeActions.addComponent(node, kClass as KClass<Component>)
            }
        }

    private fun spacing() = dummy(1F, 5F)

    /**
     * Draws an unlabeled button, then writes an x over it at a fixed offset and restores the
     * cursor to where the button left it. Layout therefore continues as if only the button were
     * drawn. The click result is returned only after the label is drawn.
     */
    private fun crossButton(id: String): Boolean {
        var result = false
        val cursorBeforeButton = getCursorPos()
        if (button("##$id", crossButtonSize, crossButtonSize)) {
            result = true
        }
        val cursorAfterButton = getCursorPos()
        setCursorPos(cursorBeforeButton.x + crossLabelXAlignment, cursorBeforeButton.y)
        text("x")
        setCursorPos(cursorAfterButton.x, cursorAfterButton.y)
        return result
    }

}
