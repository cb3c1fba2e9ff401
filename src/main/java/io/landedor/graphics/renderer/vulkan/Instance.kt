/*
 * Creates and owns a Vulkan instance with an optional debug messenger, and delegates Arena to the
 * given arena, whose stack backs every temporary buffer here. Construction runs in a fixed order:
 * the messenger create info is built, chained into the instance create info, the instance is
 * created, and then the messenger is registered on it. Physical devices are returned wrapped as
 * Gpu objects that share the same arena and engine extensions. destroy releases the messenger
 * before the instance.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.core.debug
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.support.createDebugUtilsMessengerInfo
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.EXTDebugUtils.vkCreateDebugUtilsMessengerEXT
import org.lwjgl.vulkan.EXTDebugUtils.vkDestroyDebugUtilsMessengerEXT
import org.lwjgl.vulkan.KHRSurface.vkDestroySurfaceKHR
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDebugUtilsMessengerCreateInfoEXT
import org.lwjgl.vulkan.VkInstance
import org.lwjgl.vulkan.VkInstanceCreateInfo
import org.lwjgl.vulkan.VkPhysicalDevice

class Instance(private val arena: Arena, instanceCreateInfo: VkInstanceCreateInfo, val engineExtensions: List<VulkanGraphicsExtension>) : Arena by arena {
    companion object {
        private const val INCOMPATIBLE_DRIVER_MESSAGE =
            "Cannot find a compatible Vulkan installable client driver (ICD)."
        private const val ERROR_EXTENSION_NOT_PRESENT_MESSAGE =
            "Cannot find a specified extension library. Make sure your layers path is set appropriately."
        private const val GENERIC_ERROR_MESSAGE =
            "Cannot create Vulkan instance, do you have a compatible Vulkan installable client driver (ICD) installed?"
        private const val OUT_OF_MEMORY = "CreateDebugReportCallback: out of host memory"
        private const val UNKNOWN_ERROR = "Failed to create a Message Callback for unknown reasons."
    }

    /**
     * This must be initialized before vulkanInstance because createInstance reads it, and Kotlin
     * runs property initializers in declaration order.
     */
    private val debugCreateInfo: VkDebugUtilsMessengerCreateInfoEXT? = debug { createDebugUtilsMessengerInfo(this) }
    val vulkanInstance: VkInstance = createInstance(instanceCreateInfo)
    /**
     * This needs vulkanInstance to be set already; a null result means there is no messenger, and
     * destroy then skips it.
     */
    private val messageCallback = debug { registerMessageCallback() }

    fun version() = stack.push().use { ms ->
        ms.mallocInt(1).apply {
            vkEnumerateInstanceVersion(this)
        }.get().let { encodedVersion ->
            readVulkanVersion(encodedVersion)
        }
    }

    /**
     * The first call passes a null buffer to get the count, and the second fills a pointer buffer
     * of that size; with zero devices, IntRange(0, -1) is empty, so an empty list results.
     */
    fun enumeratePhysicalDevices(): List<Gpu> = stack.push().use { ms ->
        val physicalDeviceCount = ms.mallocInt(1).apply {
            check(vkEnumeratePhysicalDevices(vulkanInstance, this, null))
        }
        val physicalDevices = ms.mallocPointer(physicalDeviceCount.get(0)).apply {
            check(vkEnumeratePhysicalDevices(vulkanInstance, physicalDeviceCount, this))
        }
        IntRange(0, physicalDeviceCount.get(0) - 1).map {
            VkPhysicalDevice(physicalDevices.get(it), vulkanInstance)
        }.map {
            Gpu(arena, it, engineExtensions)
        }
    }

    fun destroySurface(surface: Long) {
        vkDestroySurfaceKHR(vulkanInstance, surface, null)
    }

    /**
     * The messenger is a child of the instance, so it is destroyed first.
     */
    fun destroy() {
        messageCallback?.let {
            vkDestroyDebugUtilsMessengerEXT(vulkanInstance, it, null)
        }
        vkDestroyInstance(vulkanInstance, null)
    }

    private fun createInstance(instanceCreateInfo: VkInstanceCreateInfo): VkInstance {

        val handle = stack.push().use { ms ->
            val instanceHandle = ms.mallocPointer(1)
            // Chaining the messenger info through pNext lets it report on vkCreateInstance itself;
            // this overwrites the caller's pNext, setting NULL when there is no debug info.
            instanceCreateInfo.pNext(debugCreateInfo?.address() ?: NULL)
            checkErrors(vkCreateInstance(instanceCreateInfo, null, instanceHandle))
            instanceHandle[0]
        }
        return VkInstance(handle, instanceCreateInfo)
    }

    /**
     * Only two codes get specific messages; any other non-success code falls through to the
     * generic one.
     */
    private fun checkErrors(error: Int) {
        if (error == VK_ERROR_INCOMPATIBLE_DRIVER) {
            throw IllegalStateException(INCOMPATIBLE_DRIVER_MESSAGE)
        }
        if (error == VK_ERROR_EXTENSION_NOT_PRESENT) {
            throw IllegalStateException(ERROR_EXTENSION_NOT_PRESENT_MESSAGE)
        }
        if (error != VK_SUCCESS) {
            throw IllegalStateException(GENERIC_ERROR_MESSAGE)
        }
    }

    /**
     * apply returns the buffer, so [0] reads the handle that the call wrote.
     */
    private fun registerMessageCallback(): Long = stack.push().use { ms ->
        ms.mallocLong(1).apply {
            val error = vkCreateDebugUtilsMessengerEXT(vulkanInstance, debugCreateInfo!!, null, this)
            if (error == VK_ERROR_OUT_OF_HOST_MEMORY) {
                throw IllegalStateException(OUT_OF_MEMORY)
            } else if (error != VK_SUCCESS) {
                throw IllegalStateException(UNKNOWN_ERROR)
            }
        }[0]
    }
}

/**
 * Splits the packed version into its fields; for example, (1 shl 22) or (3 shl 12) or 250 gives
 * "1.3.250".
 */
fun readVulkanVersion(encodedVersion: Int): String {
    val major = VK_VERSION_MAJOR(encodedVersion)
    val minor = VK_VERSION_MINOR(encodedVersion)
    val patch = VK_VERSION_PATCH(encodedVersion)
    return "$major.$minor.$patch"
}
