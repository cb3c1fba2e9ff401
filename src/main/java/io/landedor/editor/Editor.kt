package io.landedor.editor

import imgui.ImGui
import imgui.flag.ImGuiFocusedFlags
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.editor.actions.UndoStack
import io.landedor.editor.menu.MenuBar
import io.landedor.editor.tabs.DiagnosticsTab
import io.landedor.editor.tabs.EditorTab
import io.landedor.editor.tabs.content.ContentTab
import io.landedor.editor.tabs.instances.InstancesTab
import io.landedor.editor.tabs.properties.PropertiesTab
import io.landedor.editor.tabs.scene.SceneTab
import io.landedor.ui.WindowState
import io.landedor.ui.window

/**
 * The editor's interface, drawn by the Loop inside each user interface frame: the menu bar and
 * one window per tab. The edit actions go to the tab focused last.
 */
class Editor : LandedorSystem {
    lateinit var tabs: List<EditorTab>
        private set

    private lateinit var menuBar: MenuBar
    private val windowStates = mutableMapOf<String, WindowState>()
    private var focusedTab: EditorTab? = null

    /**
     * Runs in the first frame, when the interface and the services exist. The tabs and the menu
     * bar read the editor and the undo stack as services, so these come first.
     */
    override fun start() {
        globalService(this)
        globalService(UndoStack())
        tabs = listOf(SceneTab(), ContentTab(), PropertiesTab(), InstancesTab(), DiagnosticsTab())
        menuBar = MenuBar(this)
    }

    override fun process() {
        // The menu bar checks the shortcuts before the tabs are drawn, so a tab that has just
        // ended renaming with Enter still disables them in this frame.
        menuBar.show()
        tabs.forEach { tab ->
            val state = windowStates[tab.name] ?: WindowState(opened = true, expanded = true)
            windowStates[tab.name] = window(tab.name, state) {
                if (ImGui.isWindowFocused(ImGuiFocusedFlags.RootAndChildWindows)) focusedTab = tab
                tab.show()
            }
        }
    }

    fun cut() = target()?.cut()

    fun copy() = target()?.copy()

    fun paste() = target()?.paste()

    fun create() = target()?.create()

    fun duplicate() = target()?.duplicate()

    fun rename() = target()?.rename()

    fun delete() = target()?.delete()

    private fun target(): EditorTab? = focusedTab?.takeUnless { it.disableShortcuts }
}
