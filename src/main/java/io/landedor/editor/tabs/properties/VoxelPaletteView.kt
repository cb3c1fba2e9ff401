/*
 * Draws an editor for a VoxelPalette: a title, the fields of one selected material, and a grid of
 * color buttons laid out eight per row. Clicking a button stores its flat index in
 * selectedMaterialIndex, and the next show call uses that index to pick the material to edit. Each
 * field edit writes into the material in place and then calls palette.save().
 */
package io.landedor.editor.tabs.properties

import dev.romainguy.kotlin.math.Float3

import imgui.ImGui
import imgui.flag.ImGuiCol

import io.landedor.core.contents.save
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.contents.VoxelPalette

class VoxelPaletteView {
    private var selectedMaterialIndex: Int = 0
    /**
     * Fallback material used when the selection index has no entry in the palette.
     */
    private val noMaterial = VoxelMaterial(Float3(0f), roughness = 1f)

    fun show(palette: VoxelPalette) {
        title(palette.name, ImGuiCol.FrameBg)

        // The selection is kept across calls and palettes; past the end of a smaller palette no
        // material is shown.
        val material = palette.materials.getOrElse(selectedMaterialIndex) { noMaterial }

        showIndex()
        showColor(palette, material)
        showEmissive(palette, material)
        showRoughness(palette, material)
        showMaterials(palette)
    }

    private fun showIndex() {
        ImGui.text("index: $selectedMaterialIndex")
    }

    private fun showColor(palette: VoxelPalette, material: VoxelMaterial) {
        // ImGui edits a FloatArray in place, so the color is copied out. It is written back only
        // when colorEdit3 reports a change, which keeps save() from running every frame.
        val color = FloatArray(3) { material.color[it] }

        if (ImGui.colorEdit3("color##${palette.id}", color)) {
            material.color.x = color[0]
            material.color.y = color[1]
            material.color.z = color[2]
            palette.save()
        }
    }

    private fun showEmissive(palette: VoxelPalette, material: VoxelMaterial) {
        val emissive = FloatArray(1) { material.emissive }

        if (ImGui.dragFloat("emissive##${palette.id}", emissive, 0.02f, 0f, 100f)) {
            material.emissive = emissive[0]
            palette.save()
        }
    }

    private fun showRoughness(palette: VoxelPalette, material: VoxelMaterial) {
        val roughness = FloatArray(1) { material.roughness }

        if (ImGui.sliderFloat("roughness##${palette.id}", roughness, 0f, 1f)) {
            material.roughness = roughness[0]
            palette.save()
        }
    }

    private fun showMaterials(palette: VoxelPalette) {
        palette.materials.chunked(8)
            .forEachIndexed { row, materials ->
                ImGui.text("[${row * 8}]")
                ImGui.sameLine()
                // Sets the cursor 35 pixels plus item spacing past the label's start, so the
                // buttons line up whatever the label width, as with "[8]" and "[120]".
                ImGui.setCursorPosX(ImGui.getCursorPosX() + 35 - ImGui.calcTextSize("[${row * 8}]").x)
                materials.forEachIndexed { column, material ->
                    showMaterial(material, palette, row, column)
                    ImGui.sameLine(0f, 4f)
                }

                // Every button is followed by sameLine, so newLine is what starts the next row.
                ImGui.newLine()
            }
    }

    private fun showMaterial(material: VoxelMaterial, palette: VoxelPalette, row: Int, column: Int) {
        val color = FloatArray(3) {
            material.color[it]
        }

        if (ImGui.colorButton("#${palette.id}:$row:$column", color)) {
            // Matches the chunked(8) layout: row 2, column 3 gives 2 * 8 + 3 = 19.
            selectedMaterialIndex = row * 8 + column
        }
    }
}
