/*
 * Builds the create info for a Vulkan debug messenger whose callback prints each reported
 * message's text. The struct is kept in the arena, so the messenger must be created from it while
 * that arena frame is alive.
 */
package io.landedor.graphics.renderer.support

import io.landedor.graphics.memory.Arena
import org.lwjgl.vulkan.EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT
import org.lwjgl.vulkan.EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT
import org.lwjgl.vulkan.EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_TYPE_GENERAL_BIT_EXT
import org.lwjgl.vulkan.EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_TYPE_PERFORMANCE_BIT_EXT
import org.lwjgl.vulkan.EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_TYPE_VALIDATION_BIT_EXT
import org.lwjgl.vulkan.VK10.VK_FALSE
import org.lwjgl.vulkan.VkDebugUtilsMessengerCallbackDataEXT
import org.lwjgl.vulkan.VkDebugUtilsMessengerCreateInfoEXT

/**
 * Warnings and errors of every message type are printed to the error stream. The create info is
 * allocated in the arena's current frame.
 */
fun createDebugUtilsMessengerInfo(arena: Arena): VkDebugUtilsMessengerCreateInfoEXT = arena.keep {
    // Inside keep, this is the arena, so calloc allocates there and zeroes pNext and flags.
    VkDebugUtilsMessengerCreateInfoEXT.calloc(this)
        .`sType$Default`()
        .messageSeverity(VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT or VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT)
        .messageType(
            VK_DEBUG_UTILS_MESSAGE_TYPE_GENERAL_BIT_EXT or
                    VK_DEBUG_UTILS_MESSAGE_TYPE_VALIDATION_BIT_EXT or
                    VK_DEBUG_UTILS_MESSAGE_TYPE_PERFORMANCE_BIT_EXT
        )
        .pfnUserCallback { _, _, callbackData, _ ->
            System.err.println(VkDebugUtilsMessengerCallbackDataEXT.create(callbackData).pMessageString())
            // Application callbacks must return VK_FALSE, so the Vulkan call that raised the
            // message is not aborted.
            VK_FALSE
        }
}
