/*
 * Polls ImGui key state for a Key, counting it pressed or down when either of its codes is.
 */
package io.landedor.ui

import imgui.ImGui

fun isKeyPressed(key: Key) = ImGui.isKeyPressed(key.value) || (key.secondaryValue?.let { ImGui.isKeyPressed(it) } ?: false)

fun isKeyDown(key: Key) = ImGui.isKeyDown(key.value) || (key.secondaryValue?.let { ImGui.isKeyDown(it) } ?: false)
