package io.landedor.editor.tabs.properties

import imgui.ImGui.text
import imgui.flag.ImGuiCol
import io.landedor.core.contents.Content
import io.landedor.core.contents.properties

/**
 * Shows content other than nodes: its name and id, then its properties.
 */
internal class ContentView(private val propertyView: PropertyView) {

    fun show(content: Content) {
        title(content.name, ImGuiCol.FrameBg)
        text("id: ${content.id}")
        content.properties.forEach { propertyView.show(content, it) }
    }
}
