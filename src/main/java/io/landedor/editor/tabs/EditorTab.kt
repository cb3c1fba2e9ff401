/*
 * Contract for editor tabs: each supplies a name and drawing in show, while shortcuts, selection
 * and edit actions default to enabled, none and no-ops.
 */
package io.landedor.editor.tabs

import io.landedor.core.contents.Content
import io.landedor.editor.Selection

interface EditorTab {
    val name: String
    val disableShortcuts: Boolean
        get() = false
    val selection: Selection<Content>?
        get() = null

    fun show()

    fun cut() {}

    fun copy() {}

    fun paste() {}

    fun create() {}

    fun duplicate() {}

    fun rename() {}

    fun delete() {}
}
