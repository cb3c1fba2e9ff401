/*
 * Reads drag-and-drop payloads inside a drop target, matching them by a tag built from the element
 * type's qualified class name, the same tag drag sets.
 */
package io.landedor.ui

import imgui.ImGui
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class Dropper {
    inline fun <reified T> accept(noinline action: (List<T>) -> Unit) = accept(typeOf<T>(), action)

    fun <T> accept(type: KType, action: (List<T>) -> Unit) {
        // Only the type's classifier counts, so generic arguments do not change the tag.
        val dragged = ImGui.acceptDragDropPayload(tag((type.classifier as KClass<*>).qualifiedName!!)) as List<T>?

        if (dragged != null) {
            action(dragged)
        }
    }
}
