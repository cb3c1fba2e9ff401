/*
 * Queries a Vulkan physical device for queue families, extensions, features, limits, memory types,
 * surface support and format support, and creates the logical Device from it. It delegates Arena
 * to the arena it was given. Structs returned from keep blocks are allocated against the block's
 * receiver. The arena blocks use only scratch buffers, and their values are copied out before
 * returning. The engine extension list is passed unchanged to each Device it creates.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.KHRSurface
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkDeviceCreateInfo
import org.lwjgl.vulkan.VkExtensionProperties
import org.lwjgl.vulkan.VkFormatProperties
import org.lwjgl.vulkan.VkPhysicalDevice
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties
import org.lwjgl.vulkan.VkPhysicalDeviceProperties
import org.lwjgl.vulkan.VkQueueFamilyProperties
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR
import org.lwjgl.vulkan.VkSurfaceFormatKHR

@OptIn(MemoryArena::class)
class Gpu(val arena: Arena, val physicalDevice: VkPhysicalDevice, val engineExtensions: List<VulkanGraphicsExtension>) : Arena by arena {
    fun createDevice(
        deviceInfo: VkDeviceCreateInfo,
        physicalDeviceMemoryProperties: VkPhysicalDeviceMemoryProperties
    ): Device = arena {
        // Scratch slot that vkCreateDevice writes the new device handle into; only the handle
        // value is read back out.
        val deviceBuffer = mallocPointer(1)
        check(VK13.vkCreateDevice(physicalDevice, deviceInfo, null, deviceBuffer))
        // LWJGL reads the create info to load function pointers for the API version and extensions
        // it enables, so the same deviceInfo used for creation must be passed here.
        val vkDevice = VkDevice(deviceBuffer[0], physicalDevice, deviceInfo)
        Device(arena, vkDevice, physicalDeviceMemoryProperties, engineExtensions)
    }

    val queueFamiliesProperties: List<VkQueueFamilyProperties>
        @OptIn(MemoryArena::class) get() = keep {
        // Two-call query: the first call with a null array stores the family count, and the second
        // fills that many structs.
        val propertyCountBuffer = mallocInt(1)
        VK13.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, propertyCountBuffer, null)
        val properties = VkQueueFamilyProperties.malloc(propertyCountBuffer[0], this)
        VK13.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, propertyCountBuffer, properties)
        // The list holds views over the struct buffer, not copies.
        properties.toList()
    }

    fun enumerateDeviceExtensionProperties(): List<VkExtensionProperties> = keep {
        val propertyCountBuffer = mallocInt(1)
        // A null layer name asks for extensions provided by the implementation and its enabled
        // implicit layers.
        check(VK13.vkEnumerateDeviceExtensionProperties(physicalDevice, null as CharSequence?, propertyCountBuffer, null))

        val extensionProperties = VkExtensionProperties.malloc(propertyCountBuffer.get(0), this)
        check(VK13.vkEnumerateDeviceExtensionProperties(physicalDevice, null as CharSequence?, propertyCountBuffer, extensionProperties))

        extensionProperties.toList()
    }

    val features: VkPhysicalDeviceFeatures
        get() = keep {
        val features = VkPhysicalDeviceFeatures.calloc(this)
        VK13.vkGetPhysicalDeviceFeatures(physicalDevice, features)
        features
    }

    /**
     * Fills the caller's struct and every struct on its pNext chain in place, so extended feature
     * structs must be chained before the call.
     */
    fun getFeatures2(physicalDeviceFeatures2: VkPhysicalDeviceFeatures2) {
        VK13.vkGetPhysicalDeviceFeatures2(physicalDevice, physicalDeviceFeatures2)
    }

    fun fetchMemoryProperties(): VkPhysicalDeviceMemoryProperties {
        // Allocated without a stack or the arena, so this struct is not released along with the
        // arena.
        val memoryPropertiesBuffer = VkPhysicalDeviceMemoryProperties.malloc()
        VK13.vkGetPhysicalDeviceMemoryProperties(physicalDevice, memoryPropertiesBuffer)
        return memoryPropertiesBuffer
    }

    val properties: VkPhysicalDeviceProperties
        get() = keep {
        val properties = VkPhysicalDeviceProperties.calloc(this)
        VK13.vkGetPhysicalDeviceProperties(physicalDevice, properties)
        properties
    }

    /**
     * Returns the raw VkBool32, which is VK_TRUE when queue family index can present to the
     * surface.
     */
    fun getSurfaceSupport(index: Int, surface: Long): Int = arena {
        val supportedBuffer = mallocInt(1)
        KHRSurface.vkGetPhysicalDeviceSurfaceSupportKHR(
            physicalDevice, index, surface, supportedBuffer
        )
        supportedBuffer[0]
    }

    fun getSurfaceFormats(surface: Long): List<VkSurfaceFormatKHR> = keep {
        val formatCountBuffer = mallocInt(1)
        check(KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(physicalDevice, surface, formatCountBuffer, null))
        val surfaceFormats = VkSurfaceFormatKHR.calloc(formatCountBuffer[0], this)
        check(KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(physicalDevice, surface, formatCountBuffer, surfaceFormats))
        surfaceFormats.toList()
    }

    /**
     * Writes into the caller's struct instead of allocating one.
     */
    fun getSurfaceCapabilities(surface: Long, surfaceCapabilities: VkSurfaceCapabilitiesKHR) {
        check(KHRSurface.vkGetPhysicalDeviceSurfaceCapabilitiesKHR(physicalDevice, surface, surfaceCapabilities))
    }

    /**
     * Reports the linear-tiling, optimal-tiling and buffer feature flags the device supports for
     * the given VkFormat.
     */
    fun propertiesFor(textureFormat: Int): VkFormatProperties = keep {
        val properties = VkFormatProperties.malloc(this)
        VK13.vkGetPhysicalDeviceFormatProperties(physicalDevice, textureFormat, properties)
        properties
    }

    fun destroy() {
    }
}
