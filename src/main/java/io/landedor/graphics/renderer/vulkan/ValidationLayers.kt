/*
 * Lists the available Vulkan instance layers with a count call followed by a fill call; the
 * structs are allocated on the given MemoryStack, so they become invalid once its frame is popped.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkLayerProperties

fun enumerateInstanceLayerProperties(stack: MemoryStack): List<VkLayerProperties> {
    val propertyCount = stack.mallocInt(1).apply {
        check(vkEnumerateInstanceLayerProperties(this, null))
    }

    val layersResult = VkLayerProperties.malloc(propertyCount.get(0), stack).also {
        check(vkEnumerateInstanceLayerProperties(propertyCount, it))
    }
    return layersResult.toList()
}
