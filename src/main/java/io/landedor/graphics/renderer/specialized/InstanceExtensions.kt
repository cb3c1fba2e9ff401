/*
 * Gathers the Vulkan instance extensions required by GLFW, by the debug helper and by the
 * platform. It checks that the loader reports every one of them, and if so returns the names as a
 * PointerBuffer on the given stack. If any name is missing, the names are printed and an
 * IllegalStateException is thrown.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.debug
import io.landedor.graphics.renderer.support.toBuffer
import io.landedor.graphics.renderer.vulkan.enumerateInstanceExtensionProperties
import org.lwjgl.PointerBuffer
import org.lwjgl.glfw.GLFWVulkan.glfwGetRequiredInstanceExtensions
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.memASCII
import org.lwjgl.system.Platform
import org.lwjgl.vulkan.EXTDebugUtils.VK_EXT_DEBUG_UTILS_EXTENSION_NAME
import org.lwjgl.vulkan.KHRPortabilityEnumeration.VK_KHR_PORTABILITY_ENUMERATION_EXTENSION_NAME
import org.lwjgl.vulkan.VkExtensionProperties

fun fetchInstanceExtensions(stack: MemoryStack): PointerBuffer {
    val requiredExtensions = fetchRequiredInstanceExtensions()
    val supportedExtensions = fetchSupportedInstanceExtensions(stack)

    // Set difference: for example, required {A, B} and supported {A} leaves {B}. That is printed,
    // and then error(Unit) throws.
    val unsupportedExtensions = requiredExtensions - supportedExtensions
    if (unsupportedExtensions.any()) {
        println("Unsupported and required instance extensions: $unsupportedExtensions")
        error(Unit)
    }

    return requiredExtensions.toBuffer(stack)
}

/**
 * Nulls from the debug entry are dropped, and toSet removes a name that appears in more than one
 * source.
 */
private fun fetchRequiredInstanceExtensions() = listOf(
    fetchGLFWRequiredExtensions(),
    fetchDebugRequiredExtensions(),
    fetchPlatformRequiredExtensions(),
).flatten().filterNotNull().toSet()

private fun fetchSupportedInstanceExtensions(stack: MemoryStack) = enumerateInstanceExtensionProperties(stack)
    .map(VkExtensionProperties::extensionNameString)
    .toSet()


private fun fetchGLFWRequiredExtensions(): List<String> {
    val requiredExtensions = glfwGetRequiredInstanceExtensions()
        ?: error("glfwGetRequiredInstanceExtensions failed to find the platform surface extensions.")

    val result = ArrayList<String>()
    // The buffer's capacity is the number of extension names GLFW returned, and each entry points
    // to an ASCII string.
    for (index in 0 until requiredExtensions.capacity()) {
        val name = memASCII(requiredExtensions.get(index))
        result.add(name)
    }
    return result
}

//On macOS the portability enumeration extension is required
private fun fetchPlatformRequiredExtensions(): List<String> {
    return when (Platform.get()) {
        Platform.MACOSX -> listOf(
            VK_KHR_PORTABILITY_ENUMERATION_EXTENSION_NAME
        )

        else -> emptyList()
    }
}

/**
 * The element may be null; fetchRequiredInstanceExtensions removes nulls before use.
 */
private fun fetchDebugRequiredExtensions() = listOf(
    debug { VK_EXT_DEBUG_UTILS_EXTENSION_NAME }
)
