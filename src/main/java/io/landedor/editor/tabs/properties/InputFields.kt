/*
 * Draws one ImGui edit widget per property of a Content and returns the possibly edited value with
 * the widget's changed flag. The caller can then write the value back only when that flag is true.
 * Each widget edits a buffer copied from the value, and the result is rebuilt from that buffer.
 * label() adds the content id after ## so that equal property names on different contents keep
 * separate ImGui ids. Matrices are drawn as one vector row per matrix row through inputRow2/3/4
 * and row(), and the edited row is written back across the columns of a copy.
 */
package io.landedor.editor.tabs.properties

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat2
import dev.romainguy.kotlin.math.Mat3
import dev.romainguy.kotlin.math.Mat4

import imgui.ImGui
import imgui.type.ImBoolean
import imgui.type.ImInt
import imgui.type.ImString

import io.landedor.core.contents.Content

/**
 * Drag speed for every float and vector drag here except inputFloatRange, which takes its own
 * step.
 */
const val FLOAT_CHANGE_SPEED = 0.2f
/**
 * With infinite bounds these drags are effectively unclamped; inputFloatRange takes its limits
 * from the caller instead.
 */
const val FLOAT_MIN         = Float.NEGATIVE_INFINITY
const val FLOAT_MAX         = Float.POSITIVE_INFINITY

/**
 * The second value is ImGui's changed flag; the first equals value unless the box was clicked this
 * frame.
 */
fun inputBoolean(content: Content, name: String, value: Boolean) : Pair<Boolean, Boolean>{
    val buffer = ImBoolean(value)
    val fullName = label(content.id,name)
    val updated= ImGui.checkbox(fullName,buffer)
    return buffer.get() to updated
}

fun inputInt(content: Content, name: String, value: Int, flags: Int) : Pair<Int, Boolean> {
    val buffer = ImInt(value)
    val fullName = label(content.id,name)
    // The step buttons change the value by 1, with 10 as the fast step.
    val updated = ImGui.inputInt(fullName,buffer,1,10,flags)
    return buffer.get() to updated
}

fun inputFloat(content: Content, name: String, value: Float, flags: Int) : Pair<Float, Boolean> {
    val buffer = floatArrayOf(value)
    val fullName = label(content.id,name)
    // The widget edits buffer[0] in place and shows it with four decimals.
    val updated = ImGui.dragFloat(fullName,buffer,FLOAT_CHANGE_SPEED, FLOAT_MIN, FLOAT_MAX, "%.4f", flags)
    return buffer[0] to updated
}

fun inputString(content: Content, name: String, value: String, flags: Int) : Pair<String, Boolean> {
    val buffer = ImString(value, 1024)
    val fullName = label(content.id, name)
    val updated = ImGui.inputText(fullName, buffer, flags)
    return buffer.get() to updated
}

fun inputFloat2(content: Content, name: String, vector: Float2, flags: Int) : Pair<Float2, Boolean> {
    // toFloatArray gives the components in x, y order, so buffer[0] and buffer[1] map back to x
    // and y.
    val buffer = vector.toFloatArray()
    val fullName = label(content.id,name)
    val updated = ImGui.dragFloat2(fullName,buffer,FLOAT_CHANGE_SPEED, FLOAT_MIN, FLOAT_MAX, "%.4f", flags)
    return Float2(buffer[0],buffer[1]) to updated
}

fun inputFloat3(content: Content, name: String, vector: Float3, flags: Int) : Pair<Float3, Boolean> {
    val buffer = vector.toFloatArray()
    val fullName = label(content.id,name)
    val updated = ImGui.dragFloat3(fullName,buffer,FLOAT_CHANGE_SPEED, FLOAT_MIN, FLOAT_MAX, "%.4f", flags)
    return Float3(buffer[0],buffer[1],buffer[2]) to updated
}

fun inputFloat4(content: Content, name: String, vector: Float4, flags: Int) : Pair<Float4, Boolean> {
    val buffer = vector.toFloatArray()
    val fullName = label(content.id,name)
    val updated = ImGui.dragFloat4(fullName,buffer,FLOAT_CHANGE_SPEED, FLOAT_MIN, FLOAT_MAX,"%.4f", flags)
    return Float4(buffer[0],buffer[1],buffer[2], buffer[3]) to updated
}

fun inputColor(content: Content, name: String, color: Float3, flags: Int) : Pair<Float3, Boolean> {
    val buffer = color.toFloatArray()
    val fullName = label(content.id,name)
    // colorEdit3 reads the three components as red, green and blue.
    val updated = ImGui.colorEdit3(fullName,buffer)
    return Float3(buffer[0],buffer[1],buffer[2]) to updated
}

fun inputMat2(content: Content, name: String, matrix: Mat2, flags: Int) : Pair<Mat2, Boolean> {
    // Rows are drawn top to bottom. The first row that reports a change is written into the copy
    // and returned at once, so later rows are not drawn that frame and at most one row is applied
    // per call. Example: editing row 1 to (a, b) sets x.y = a and y.y = b, because row i takes
    // component i of each column.
    val newMatrix = matrix.copy()
    val result1 = inputRow2(matrix, content, name, flags,0)  //x row   --> combine x-component of x values (column)
    if(result1.second)
    {
        newMatrix.x.x = result1.first.x
        newMatrix.y.x = result1.first.y
        return newMatrix to true
    }
    val result2 = inputRow2(matrix, content, name, flags,1)  //y row   --> combine y-component of x values (column)
    if(result2.second)
    {
        newMatrix.x.y = result2.first.x
        newMatrix.y.y = result2.first.y
        return newMatrix to true
    }
    return newMatrix to false
}

fun inputMat3(content: Content, name: String, matrix: Mat3, flags: Int) : Pair<Mat3, Boolean> {
    // Row i of a Mat3 is (x[i], y[i], z[i]); for example, row 2 edited to (a, b, c) becomes x.z =
    // a, y.z = b and z.z = c.
    val newMatrix = matrix.copy()
    val result1 = inputRow3(matrix, content, name, flags,0)  //x row   --> combine x-component of x values (column)
    if(result1.second)
    {
        newMatrix.x.x = result1.first.x
        newMatrix.y.x = result1.first.y
        newMatrix.z.x = result1.first.z
        return newMatrix to true
    }
    val result2 = inputRow3(matrix, content, name, flags,1)  //y row   --> combine y-component of x values (column)
    if(result2.second)
    {
        newMatrix.x.y = result2.first.x
        newMatrix.y.y = result2.first.y
        newMatrix.z.y = result2.first.z
        return newMatrix to true
    }
    val result3 = inputRow3(matrix, content, name, flags,2)  //z row   --> combine z-component of x values (column)
    if(result3.second)
    {
        newMatrix.x.z = result3.first.x
        newMatrix.y.z = result3.first.y
        newMatrix.z.z = result3.first.z
        return newMatrix to true
    }
    return newMatrix to false
}

fun inputMat4(content: Content, name: String, matrix: Mat4, flags: Int) : Pair<Mat4, Boolean> {
    // Uses the same early-return scheme over four rows; when no row changed, the unchanged copy is
    // returned with false.
    val newMatrix = matrix.copy()
    val result1 = inputRow4(matrix, content, name, flags,0)  //x row   --> combine x-component of x values (column)
    if(result1.second)
    {
        newMatrix.x.x = result1.first.x
        newMatrix.y.x = result1.first.y
        newMatrix.z.x = result1.first.z
        newMatrix.w.x = result1.first.w
        return newMatrix to true
    }
    val result2 = inputRow4(matrix, content, name, flags,1)  //y row   --> combine y-component of x values (column)
    if(result2.second)
    {
        newMatrix.x.y = result2.first.x
        newMatrix.y.y = result2.first.y
        newMatrix.z.y = result2.first.z
        newMatrix.w.y = result2.first.w
        return newMatrix to true
    }
    val result3 = inputRow4(matrix, content, name, flags,2)  //z row   --> combine z-component of x values (column)
    if(result3.second)
    {
        newMatrix.x.z = result3.first.x
        newMatrix.y.z = result3.first.y
        newMatrix.z.z = result3.first.z
        newMatrix.w.z = result3.first.w
        return newMatrix to true
    }
    val result4 = inputRow4(matrix, content, name, flags,3)  //w row   --> combine w-component of x values (column)
    if(result4.second)
    {
        newMatrix.x.w = result4.first.x
        newMatrix.y.w = result4.first.y
        newMatrix.z.w = result4.first.z
        newMatrix.w.w = result4.first.w
        return newMatrix to true
    }
    return newMatrix to false
}

/**
 * Unlike inputFloat, speed and limits come from the caller, and ImGui's default display format is
 * used.
 */
fun inputFloatRange(content: Content, name: String, value: Float, step: Float, min: Float, max: Float) : Pair<Float, Boolean> {
    val buffer = floatArrayOf(value)
    val fullName = label(content.id,name)
    val updated =  ImGui.dragFloat(fullName, buffer, step, min, max)
    return buffer[0] to updated
}

/**
 * visible text followed by the content id as hidden ImGui id
 */
private fun label(id: String, text: String) = "$text##$id"

/**
 * Each row is labelled name[i], which gives the rows of one matrix distinct ImGui ids while they
 * share the content id suffix.
 */
private fun inputRow2(matrix: Mat2, content: Content, name: String, flags: Int, i: Int): Pair<Float2, Boolean> {
    return inputFloat2(content,"$name[$i]", row(matrix,i), flags)
}

private fun inputRow3(matrix: Mat3, content: Content, name: String, flags: Int, i: Int): Pair<Float3, Boolean> {
    return inputFloat3(content,"$name[$i]", row(matrix,i), flags)
}

private fun inputRow4(matrix: Mat4, content: Content, name: String, flags: Int, i: Int): Pair<Float4, Boolean> {
    return inputFloat4(content,"$name[$i]", row(matrix,i), flags)
}

/**
 * matrix[c, i] reads column c at row i, so this gathers row i across the columns; i must be 0 or
 * 1.
 */
private fun row(matrix: Mat2, i: Int) = Float2(matrix[0,i],matrix[1,i])

/**
 * Gathers row i from the three columns; i must be in 0..2.
 */
private fun row(matrix: Mat3, i: Int) = Float3(matrix[0,i],matrix[1,i],matrix[2,i])

/**
 * Gathers row i from the four columns; i must be in 0..3.
 */
private fun row(matrix: Mat4, i: Int) = Float4(matrix[0,i],matrix[1,i],matrix[2,i],matrix[3,i])
