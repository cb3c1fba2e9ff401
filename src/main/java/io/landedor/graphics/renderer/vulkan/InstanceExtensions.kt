/*
 * Lists every instance extension the Vulkan loader reports, with no layer named, by calling once
 * for the count and once to fill; the results live on the caller's MemoryStack and stay valid only
 * while that frame is pushed.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkExtensionProperties

fun enumerateInstanceExtensionProperties(stack: MemoryStack): List<VkExtensionProperties> {
    val propertyCount = stack.mallocInt(1).apply {
        check(vkEnumerateInstanceExtensionProperties(null as CharSequence?, this, null))
    }

    val extensionProperties = VkExtensionProperties.malloc(propertyCount.get(0), stack).also {
        check(vkEnumerateInstanceExtensionProperties(null as CharSequence?, propertyCount, it))
    }
    return extensionProperties.toList()
}
