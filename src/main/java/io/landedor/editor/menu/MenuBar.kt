/*
 * Builds the editor's menu bar and binds keyboard shortcuts to scene, editor, undo and render
 * actions. Each call to show first checks every shortcut, then draws the File, Edit and
 * Development menus. The Undo and Redo items show the description of the frame they would apply
 * and are disabled when the stack has nothing in that direction.
 */
package io.landedor.editor.menu

import imgui.ImGui
import io.landedor.core.macos
import io.landedor.core.services.globalService
import io.landedor.editor.Editor
import io.landedor.editor.actions.SceneActions
import io.landedor.editor.actions.UndoStack
import io.landedor.graphics.Graphics
import io.landedor.ui.Action
import io.landedor.ui.Key
import io.landedor.ui.action
import io.landedor.ui.menu
import io.landedor.ui.menuBar

class MenuBar(
    private val editor: Editor
) {

    private val sceneActions = SceneActions()

    /**
     * Uses Super when macos yields a value, otherwise Control.
     */
    private val shortcutKey = macos(Key.Super) ?: Key.Control

    private val undoStack = globalService<UndoStack>()

    private val save = action("Save", shortcutKey, Key.S) { sceneActions.save() }

    private val undo = action("Undo", shortcutKey, Key.Z) { undoStack.undo() }

    /**
     * Uses the same Z key as Undo and differs from it only by the added Shift.
     */
    private val redo = action("Redo", shortcutKey, Key.Shift, Key.Z) { undoStack.redo() }

    private val cut = action("Cut", shortcutKey, Key.X) { editor.cut() }

    private val copy = action("Copy", shortcutKey, Key.C) { editor.copy() }

    private val paste = action("Paste", shortcutKey, Key.V) { editor.paste() }

    private val create = action("Create node", shortcutKey, Key.N) { editor.create() }

    private val duplicate = action("Duplicate", shortcutKey, Key.D) { editor.duplicate() }

    private val rename = action("Rename", Key.Enter) { editor.rename() }

    private val delete = action("Delete", shortcutKey, Key.Backspace) { editor.delete() }

    /**
     * Looks up Graphics when the action fires rather than keeping it in a field.
     */
    private val renderMode = action("Render Mode", shortcutKey, Key.R) { globalService<Graphics>().changeRenderMode() }

    /**
     * Includes every action above, so each shortcut is checked on every call to show, before any
     * menu is drawn.
     */
    private val shortcutActions = listOf(
        save, undo, redo,
        cut, copy, paste, create, duplicate, rename, delete,
        renderMode
    )

    fun show() {
        shortcutActions.forEach { it.checkShortcut() }
        menuBar {
            menu("File") {
                save.showMenu()
            }
            menu("Edit") {
                undo.showMenu(undoStack.peekUndoDescription, enabled = undoStack.undoAvailable)
                redo.showMenu(undoStack.peekRedoDescription, enabled = undoStack.redoAvailable)
                ImGui.separator()
                listOf(cut, copy, paste, create, duplicate, rename, delete).forEach { it.showMenu() }
            }
            menu("Development") {
                renderMode.showMenu()
            }
        }
    }

}
