/*
 * Serializable first-vertex, first-index and count triple, with a field-by-field clone.
 */
package io.landedor.graphics.geometry

import kotlinx.serialization.Serializable

@Serializable
data class Surface(val firstVertex: Int, val firstIndex: Int, val count: Int) {
    fun clone() = Surface(firstVertex, firstIndex, count)
}
