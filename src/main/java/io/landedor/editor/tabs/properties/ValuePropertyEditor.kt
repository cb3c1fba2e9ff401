/*
 * Renders typed property editors for a Content, each by passing propertyActions.valueField the
 * content, the property name, a lambda that draws the matching input widget, and the setter for
 * the new value. The boolean, int, float, string and float-range editors call the getter inside
 * that lambda. The vector, quaternion, color and matrix editors instead read the getter once up
 * front, add vertical spacing, and capture that value. Quaternions are edited as a Float4 in x, y,
 * z, w order and rebuilt before reaching the setter.
 */
package io.landedor.editor.tabs.properties

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat2
import dev.romainguy.kotlin.math.Mat3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.Quaternion

import imgui.ImGui

import io.landedor.core.contents.Content
import io.landedor.editor.actions.PropertyActions

/**
 * Holds no state of its own beyond the PropertyActions it delegates to, so one instance can draw
 * any number of properties.
 */
class ValuePropertyEditor(
    private val propertyActions: PropertyActions
) {
    fun showBoolean(content: Content, name: String, get: () -> Boolean, set: (Boolean) -> Unit) {
        // get() sits inside the lambda, so the value is read whenever valueField invokes it rather
        // than on entry to showBoolean; the int, float, string and range editors follow the same
        // pattern.
        propertyActions.valueField(
            content, name,
            { inputBoolean(content, name, get()) },
            set
        )
    }

    fun showInt(content: Content, name: String, flags: Int, get: () -> Int, set: (Int) -> Unit) {
        propertyActions.valueField(
            content, name,
            { inputInt(content, name, get(), flags) },
            set
        )
    }

    fun showFloat(content: Content, name: String, flags: Int, get: () -> Float, set: (Float) -> Unit) {
        propertyActions.valueField(
            content, name,
            { inputFloat(content, name, get(), flags) },
            set
        )
    }

    fun showString(content: Content, name: String, flags: Int, get: () -> String, set: (String) -> Unit) {
        propertyActions.valueField(
            content, name,
            { inputString(content, name, get(), flags) },
            set
        )
    }

    fun showFloat2(content: Content, name: String, flags: Int, get: () -> Float2, set: (Float2) -> Unit) {
        // Read once, before the spacing, and captured: the widget lambda sees this snapshot
        // instead of calling get() again. The Float3, Float4, color and matrix editors do the
        // same.
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputFloat2(content, name, value, flags) },
            set
        )
    }

    fun showFloat3(content: Content, name: String, flags: Int, get: () -> Float3, set: (Float3) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputFloat3(content, name, value, flags) },
            set
        )
    }

    fun showFloat4(content: Content, name: String, flags: Int, get: () -> Float4, set: (Float4) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputFloat4(content, name, value, flags) },
            set
        )
    }

    fun showQuaternion(
        content: Content,
        name: String,
        flags: Int,
        get: () -> Quaternion,
        set: (Quaternion) -> Unit
    ) {
        val value = get()
        multiComponentSpacing()

        // The quaternion's x, y, z, w are copied into a Float4 for the widget, and the edited
        // Float4 is wrapped back into a Quaternion before set is called, so callers only ever
        // receive Quaternion values.
        propertyActions.valueField(
            content, name,
            { inputFloat4(content, name, Float4(value.x, value.y, value.z, value.w), flags) },
            { set(Quaternion(it)) }
        )
    }

    fun showColor(content: Content, name: String, flags: Int, get: () -> Float3, set: (Float3) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputColor(content, name, value, flags) },
            set
        )
    }

    fun showMat2(content: Content, name: String, flags: Int, get: () -> Mat2, set: (Mat2) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputMat2(content, name, value, flags) },
            set)
    }

    fun showMat3(content: Content, name: String, flags: Int, get: () -> Mat3, set: (Mat3) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputMat3(content, name, value, flags) },
            set)
    }

    fun showMat4(content: Content, name: String, flags: Int, get: () -> Mat4, set: (Mat4) -> Unit) {
        val value = get()
        multiComponentSpacing()

        propertyActions.valueField(
            content, name,
            { inputMat4(content, name, value, flags) },
            set)
    }

    fun showFloatRange(
        content: Content,
        name: String,
        step: Float,
        min: Float, max: Float,
        get: () -> Float, set: (Float) -> Unit
    ) {
        // step, min and max go straight to the range input; this method does no clamping of its
        // own.
        propertyActions.valueField(
            content, name,
            { inputFloatRange(content, name, get(), step, min, max) },
            set
        )
    }

    /**
     * Three ImGui.spacing() calls set multi-component widgets apart from whatever was drawn above
     * them.
     */
    private fun multiComponentSpacing() {
        repeat(3) { ImGui.spacing() }
    }

    /**
     * Calls each once per cell in row-major order, so for size 2 the calls are (0,0), (0,1),
     * (1,0), (1,1).
     */
    private fun iterateMat(size: Int, each: (Int, Int) -> Unit) {
        repeat(size) { row ->
            repeat(size) { column ->
                each(row, column)
            }
        }
    }
}
