package io.landedor.editor.tabs.properties

import imgui.ImGui
import imgui.ImVec2

import io.landedor.ui.box
import io.landedor.ui.expandWidth

internal const val titleSpace = 1f
internal const val indentation = 8f

internal fun title(text: String, styleColor: Int = 0xffffffff.toInt()) {
    titleBox(styleColor) { ImGui.text(text) }
}

/**
 * Draws contents under an optional background box sized one text line plus 2 high.
 */
internal fun titleBox(styleColor: Int = 0xffffffff.toInt(), contents: () -> Unit) {
    val textHeight = ImGui.calcTextSize("").y

    val size = ImVec2(expandWidth(), textHeight + 2f)
    // The default, 0xffffffff, is no style colour and means no box, so plain titles draw only text.
    if (styleColor != 0xffffffff.toInt()) {
        box(size, styleColor)
    }

    contents()

    // Leaves a titleSpace gap before the next item.
    ImGui.dummy(titleSpace, titleSpace)
}
