/*
 * Holds two mutable flags, opened and expanded, serializable with kotlinx.serialization.
 */
package io.landedor.ui

import kotlinx.serialization.Serializable

@Serializable
data class WindowState(
    var opened: Boolean,
    var expanded: Boolean
)
