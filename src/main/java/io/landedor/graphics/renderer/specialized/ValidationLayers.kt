/*
 * Picks the validation layer names to enable on the instance by checking candidate lists against
 * the layers the loader reports, trying each list in order and using the first whose names are all
 * present. The names are encoded onto the caller's MemoryStack, so the returned buffer is only
 * valid until that frame is popped.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.graphics.renderer.vulkan.enumerateInstanceLayerProperties
import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack

val validationLayers = listOf(
    "VK_LAYER_KHRONOS_validation",
)

// todo: remove when appropriate
val deprecatedValidationLayers = emptyList<String>()

// todo: remove when appropriate
val secondDeprecatedValidationLayers = emptyList<String>()

fun fetchValidationLayers(stack: MemoryStack): PointerBuffer {
    val layerProperties = enumerateInstanceLayerProperties(stack)
    val availableLayers = layerProperties.map { it.layerNameString() }.toSet()
    // The elvis chain moves to the next list only when the previous one returned null.
    val requiredLayers = stack.checkLayers(availableLayers, validationLayers)
        ?: stack.checkLayers(availableLayers, deprecatedValidationLayers)
        ?: stack.checkLayers(availableLayers, secondDeprecatedValidationLayers)
        ?: throw IllegalStateException("vkEnumerateInstanceLayerProperties failed to find required validation layer.")
    return requiredLayers
}

private fun MemoryStack.checkLayers(available: Set<String>, toCheck: List<String>): PointerBuffer? {
    // The buffer is allocated before the check, so a failed list still uses stack space until the
    // frame is popped.
    val required = mallocPointer(toCheck.size)
    val cannotFind = toCheck.filterNot(available::contains)
    // An empty list has nothing missing, so it yields a zero-length buffer rather than null.
    val canFind = cannotFind.none()
    if (!canFind) {
        System.err.println("Cannot find layers: ${cannotFind.joinToString(", ")}.\n")
        return null
    }
    toCheck.forEachIndexed { index, item -> required.put(index, ASCII(item)) }
    return required
}
