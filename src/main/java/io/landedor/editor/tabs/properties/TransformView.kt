/*
 * Shows a transform's position, Euler rotation and scale as editable three-component rows,
 * followed by its local matrix as four read-only rows. The matrix rows share one four-float
 * buffer, so each row is copied into it just before the widget that draws it.
 */
package io.landedor.editor.tabs.properties

import imgui.ImGui
import imgui.flag.ImGuiInputTextFlags

import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Node
import io.landedor.graphics.components.Transform

internal class TransformView(
        private val propertyEditor: ValuePropertyEditor) {

    companion object {
        const val INPUT_FLAGS: Int = 16
    }

    /**
     * Allocated once and refilled for each row, so show allocates no array for the matrix.
     */
    private val matrixBuffer = FloatArray(4)

    fun show(transform: Transform, node: Node) {
        propertyEditor.showFloat3(transform, "Position", INPUT_FLAGS, { transform.position }, { transform.position = it })
        // Rotation is edited through eulerRotation, so this row shows and sets three angles.
        propertyEditor.showFloat3(transform, "Rotation", INPUT_FLAGS, { transform.eulerRotation }, { transform.eulerRotation = it })
        propertyEditor.showFloat3(transform, "Scale", INPUT_FLAGS, { transform.scale }, { transform.scale = it })

        // Five spacing calls leave a visible gap between the editable rows and the matrix.
        ImGui.spacing()
        ImGui.spacing()
        ImGui.spacing()
        ImGui.spacing()
        ImGui.spacing()

        // local matrix rows, shown read-only (16384)
        rowToBuffer(transform, 0)
        ImGui.inputFloat4("mat[0]", matrixBuffer, "%.3f", ImGuiInputTextFlags.ReadOnly)
        rowToBuffer(transform, 1)
        ImGui.inputFloat4("mat[1]", matrixBuffer, "%.3f", ImGuiInputTextFlags.ReadOnly)
        rowToBuffer(transform, 2)
        ImGui.inputFloat4("mat[2]", matrixBuffer, "%.3f", ImGuiInputTextFlags.ReadOnly)
        rowToBuffer(transform, 3)
        ImGui.inputFloat4("mat[3]", matrixBuffer, "%.3f", ImGuiInputTextFlags.ReadOnly)
    }

    private fun rowToBuffer(transform: Transform, rowIndex: Int) {
        // Copies element [c, rowIndex] for c from 0 to 3; for rowIndex 2 the buffer gets
        // matrix[0,2], matrix[1,2], matrix[2,2] and matrix[3,2].
        val matrix = transform.localMatrix
        matrixBuffer[0] = matrix[0,rowIndex]
        matrixBuffer[1] = matrix[1,rowIndex]
        matrixBuffer[2] = matrix[2,rowIndex]
        matrixBuffer[3] = matrix[3,rowIndex]
    }
}
