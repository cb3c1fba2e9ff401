/*
 * Reports whether a GPU offers 64-bit shader integers, buffer device addresses, ray-tracing
 * pipelines, acceleration structures, and R32G32B32_SFLOAT as acceleration-structure vertex buffer
 * data. checkPhysicalDeviceSupportBy pushes one MemoryStack frame, and every query struct below is
 * allocated from it, so those structs are valid only until that call returns.
 */
package io.landedor.graphics.voxels

import io.landedor.graphics.renderer.vulkan.Gpu
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_FORMAT_FEATURE_ACCELERATION_STRUCTURE_VERTEX_BUFFER_BIT_KHR
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkFormatProperties
import org.lwjgl.vulkan.VkPhysicalDeviceAccelerationStructureFeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VkPhysicalDeviceRayTracingPipelineFeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features

private const val requiredFormatFeature = VK_FORMAT_FEATURE_ACCELERATION_STRUCTURE_VERTEX_BUFFER_BIT_KHR

/**
 * The format query runs only if the feature check passed, since && short-circuits, and the stack
 * frame is popped after either result.
 */
fun checkPhysicalDeviceSupportBy(gpu: Gpu): Boolean = MemoryStack.stackPush().use { stack ->
    requiredFeaturesSupported(stack, gpu) && requiredFormatFeaturesSupported(stack, gpu)
}

private fun requiredFeaturesSupported(stack: MemoryStack, gpu: Gpu): Boolean {
    val vulkan12Features = vulkan12Features(stack)
    val rayTracingPipelineFeatures = rayTracingPipelineFeatures(stack)
    val accelerationStructureFeatures = accelerationStructureFeatures(stack)
    val features = physicalDeviceFeatures(stack)

    // Core features come from the plain query into a zeroed struct, and only shaderInt64 is read
    // from it.
    VK13.vkGetPhysicalDeviceFeatures(gpu.physicalDevice, features)
    // Each pNext call links one more extension struct into the chain, so this single call fills
    // all three.
    VK13.vkGetPhysicalDeviceFeatures2(gpu.physicalDevice,
        physicalDeviceFeatures2(stack)
            .pNext(vulkan12Features)
            .pNext(rayTracingPipelineFeatures)
            .pNext(accelerationStructureFeatures))

    return features.shaderInt64()
            && vulkan12Features.bufferDeviceAddress()
            && rayTracingPipelineFeatures.rayTracingPipeline()
            && accelerationStructureFeatures.accelerationStructure()
}

private fun requiredFormatFeaturesSupported(stack: MemoryStack, gpu: Gpu): Boolean {
    val properties = formatProperties(stack, gpu)
    val bufferFeatures = properties.bufferFeatures()
    // Only bufferFeatures is tested, not the tiling feature masks, and any nonzero result of the
    // mask means the bit is set.
    return (bufferFeatures and requiredFormatFeature) != 0
}

private fun vulkan12Features(stack: MemoryStack): VkPhysicalDeviceVulkan12Features =
    VkPhysicalDeviceVulkan12Features.malloc(stack)
        .`sType$Default`()

private fun rayTracingPipelineFeatures(stack: MemoryStack): VkPhysicalDeviceRayTracingPipelineFeaturesKHR =
    VkPhysicalDeviceRayTracingPipelineFeaturesKHR.malloc(stack)
        .`sType$Default`()

private fun accelerationStructureFeatures(stack: MemoryStack): VkPhysicalDeviceAccelerationStructureFeaturesKHR =
    VkPhysicalDeviceAccelerationStructureFeaturesKHR.malloc(stack)
        .`sType$Default`()

private fun physicalDeviceFeatures(stack: MemoryStack): VkPhysicalDeviceFeatures {
    return VkPhysicalDeviceFeatures.calloc(stack)
}

private fun physicalDeviceFeatures2(stack: MemoryStack): VkPhysicalDeviceFeatures2 {
    return VkPhysicalDeviceFeatures2.calloc(stack)
        .`sType$Default`()
}

private fun formatProperties(stack: MemoryStack, gpu: Gpu): VkFormatProperties {
    // malloc leaves the struct uninitialized, and vkGetPhysicalDeviceFormatProperties writes it
    // before it is read.
    val properties = VkFormatProperties.malloc(stack)

    VK13.vkGetPhysicalDeviceFormatProperties(
        gpu.physicalDevice,
        VK13.VK_FORMAT_R32G32B32_SFLOAT,
        properties
    )
    return properties
}
