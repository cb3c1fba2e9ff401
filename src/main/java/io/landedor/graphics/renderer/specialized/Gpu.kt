/*
 * Builds the Vulkan logical device for a Gpu and answers queue-family and surface questions about
 * it. Device setup first turns on two optional core features if the hardware has them. It then
 * queries descriptor-indexing support through a features2 chain and fails if that support is
 * missing. Finally it assembles a VkDeviceCreateInfo from the queue infos, the extensions and the
 * feature structs, and lets each engine extension add to it. Every struct is allocated on the
 * caller's MemoryStack, so the create info is only valid while that stack frame is still active.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.queues.QueueFamilySupport
import io.landedor.graphics.renderer.queues.createQueueIndices
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu
import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_NULL_HANDLE
import org.lwjgl.vulkan.VK10.VK_TRUE
import org.lwjgl.vulkan.VkDeviceCreateInfo
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo
import org.lwjgl.vulkan.VkPhysicalDeviceDescriptorIndexingFeatures
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VkQueueFamilyProperties
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR

/**
 * Builds the full create info first and reads the memory properties, then passes both to the
 * member createDevice overload.
 */
fun Gpu.createDevice(stack: MemoryStack, queues: QueueFamilyIndices): Device {
    val deviceInfo = setupAndCreateVulkanDevice(stack, queues)
    val physicalDeviceMemoryProperties = fetchMemoryProperties()
    return createDevice(deviceInfo, physicalDeviceMemoryProperties)
}

/**
 * Throws IllegalStateException through getSupportedIndexing before anything is assembled if
 * descriptor indexing is unsupported.
 */
fun Gpu.setupAndCreateVulkanDevice(stack: MemoryStack, queues: QueueFamilyIndices): VkDeviceCreateInfo {
    val physicalDeviceFeatures = physicalDeviceFeatures(stack)
    val indexingFeatures = getSupportedIndexing(stack, physicalDeviceFeatures)

    val queueInfo = queues.deviceQueueCreateInfo(stack)
    val extensions = fetchDeviceExtensions(stack, engineExtensions)
    val other = otherFeaturesFrom(stack, physicalDeviceFeatures, indexingFeatures)
    val required = requiredIndexingFeatures(stack)

    // The feature structs are linked into the create info's pNext chain before the engine
    // extensions see it.
    val deviceInfo = createDeviceInfo(stack, queueInfo, extensions)
        .pNext(other)
        .pNext(required)

    // Each extension receives the create info built so far, and whatever it returns is passed to
    // the next extension. With no extensions, deviceInfo is returned unchanged.
    return engineExtensions.fold(deviceInfo) { accum, extension ->
        extension.features(accum)
    }
}

/**
 * Queries the device's descriptor indexing support through a features2 chain and throws
 * IllegalStateException if any of the four required features is missing.
 */
private fun Gpu.getSupportedIndexing(
    stack: MemoryStack,
    physicalDeviceFeatures: VkPhysicalDeviceFeatures
): VkPhysicalDeviceDescriptorIndexingFeatures {
    // Only sType and pNext are set, so all feature flags start false until getFeatures2 fills them
    // in.
    val indexingFeatures = emptyIndexingFeatures(stack)
    val other = otherFeaturesFrom(stack, physicalDeviceFeatures, indexingFeatures)

    // The driver follows other's pNext to indexingFeatures and writes the supported flags into
    // that struct.
    getFeatures2(other)

    check(indexingIsSupported(indexingFeatures)) {
        "Indexing features not supported by physical device."
    }

    return indexingFeatures
}

/**
 * The list index is the Vulkan queue family index, so each QueueFamilySupport keeps the index of
 * the family it describes.
 */
fun Gpu.queuesFamiliesFor(surface: Long): QueueFamilyIndices {
    val queueFamilies = queueFamiliesProperties.mapIndexed { index, properties ->
        queueSupport(index, surface, properties)
    }
    printQueueSupportTable(queueFamilies)

    return createQueueIndices(arena, queueFamilies, engineExtensions)
}

/**
 * malloc leaves the struct uninitialised, so its contents are only meaningful after the
 * getSurfaceCapabilities call fills it.
 */
fun Gpu.getSurfaceCapabilities(stack: MemoryStack, surface: Long): VkSurfaceCapabilitiesKHR =
    VkSurfaceCapabilitiesKHR.malloc(stack).also {
        getSurfaceCapabilities(surface, it)
    }

private fun Gpu.queueSupport(
    index: Int,
    surface: Long,
    properties: VkQueueFamilyProperties
): QueueFamilySupport {
    // Present support is per queue family and per surface, so the same family can give different
    // results for different surfaces.
    val supportsPresent = getSurfaceSupport(index, surface)

    val flags = properties.queueFlags()
    val count = properties.queueCount()
    val present = supportsPresent == VK_TRUE

    return QueueFamilySupport(flags, count, present, index);
}


/**
 * Features of the created device are determined from the ones of the physical
 * device: the features needed are activated when available.
 */
private fun Gpu.physicalDeviceFeatures(stack: MemoryStack): VkPhysicalDeviceFeatures {
    // calloc zeroes every feature, so only these two can end up enabled, and only when the
    // hardware reports them.
    val required = VkPhysicalDeviceFeatures.calloc(stack)
    val supported = features

    if (supported.shaderClipDistance()) {
        required.shaderClipDistance(true)
    }

    if (supported.shaderInt64()) {
        required.shaderInt64(true)
    }

    return required
}

/**
 * Requests the same four features that indexingIsSupported checks, so a device that passes the
 * check can satisfy this request.
 */
private fun requiredIndexingFeatures(stack: MemoryStack): VkPhysicalDeviceDescriptorIndexingFeatures {
    return VkPhysicalDeviceDescriptorIndexingFeatures.calloc(stack).apply {
        `sType$Default`()
        pNext(VK_NULL_HANDLE)
        descriptorBindingPartiallyBound(true)
        runtimeDescriptorArray(true)
        descriptorBindingSampledImageUpdateAfterBind(true)
        descriptorBindingVariableDescriptorCount(true)
    }
}

private fun otherFeaturesFrom(
    stack: MemoryStack,
    features: VkPhysicalDeviceFeatures?,
    supportedIndexing: VkPhysicalDeviceDescriptorIndexingFeatures
) = VkPhysicalDeviceFeatures2.calloc(stack)
    .`sType$Default`()
    .features(features)
    .pNext(supportedIndexing)

private fun emptyIndexingFeatures(stack: MemoryStack) =
    VkPhysicalDeviceDescriptorIndexingFeatures.calloc(stack)
        .`sType$Default`()
        .pNext(VK_NULL_HANDLE)

/**
 * All four must be true. For example, a device lacking only runtimeDescriptorArray makes this
 * false and the device setup fails.
 */
private fun indexingIsSupported(supported: VkPhysicalDeviceDescriptorIndexingFeatures) =
    supported.descriptorBindingPartiallyBound()
            && supported.runtimeDescriptorArray()
            && supported.descriptorBindingSampledImageUpdateAfterBind()
            && supported.descriptorBindingVariableDescriptorCount()


/**
 * Flags are 0 and no device layers are enabled.
 */
private fun createDeviceInfo(
    stack: MemoryStack,
    queueInfo: VkDeviceQueueCreateInfo.Buffer?,
    extensions: PointerBuffer
) = VkDeviceCreateInfo.calloc(stack)
    .`sType$Default`()
    .flags(0)
    .pQueueCreateInfos(queueInfo)
    .ppEnabledLayerNames(null)
    .ppEnabledExtensionNames(extensions)
