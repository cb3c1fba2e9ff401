/*
 * Builds the list of device extension names to enable, made of a fixed minimal set,
 * platform-specific names and the names each engine extension requires. It compares that list with
 * what the GPU reports as supported. If any name is missing, it prints which are missing and fails
 * the check; otherwise it returns the names as a PointerBuffer built with the caller's stack.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.macos
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.renderer.support.toBuffer
import io.landedor.graphics.renderer.vulkan.Gpu

import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.EXTDescriptorIndexing.VK_EXT_DESCRIPTOR_INDEXING_EXTENSION_NAME
import org.lwjgl.vulkan.KHRBufferDeviceAddress.VK_KHR_BUFFER_DEVICE_ADDRESS_EXTENSION_NAME
import org.lwjgl.vulkan.KHRPortabilitySubset.VK_KHR_PORTABILITY_SUBSET_EXTENSION_NAME
import org.lwjgl.vulkan.KHRSwapchain.VK_KHR_SWAPCHAIN_EXTENSION_NAME

fun Gpu.fetchDeviceExtensions(
    stack: MemoryStack,
    engineExtensions: List<VulkanGraphicsExtension>
): PointerBuffer {
  val engineToDeviceExtensions = mapEngineToDevice(engineExtensions)

  val requiredExtensions = fetchRequiredDeviceExtensions(engineToDeviceExtensions.keys)
  val supportedExtensions = fetchSupportedDeviceExtensions(this)

  // Set difference: names that are required but not reported by the GPU.
  val unsupportedExtensions = requiredExtensions - supportedExtensions
  // The message lambda runs only when something is missing, and the listing goes to standard
  // output.
  check(!unsupportedExtensions.any()) {
    showUnsupported(unsupportedExtensions, engineToDeviceExtensions)
  }

  return requiredExtensions.toBuffer(stack)
}

private fun mapEngineToDevice(engineExtensions: List<VulkanGraphicsExtension>) =
  engineExtensions.flatMap { engine -> engine.deviceExtensionRequirements.map { device -> device to engine } }.toMap()

private fun fetchRequiredDeviceExtensions(deviceExtensions: Iterable<String>): Set<String> =
  listOf(fetchMinimalRequiredExtensions(), fetchPlatformRequiredExtensions(), deviceExtensions).flatten().toSet()

fun fetchMinimalRequiredExtensions(): List<String> =
  listOf(
      VK_KHR_SWAPCHAIN_EXTENSION_NAME,
      VK_EXT_DESCRIPTOR_INDEXING_EXTENSION_NAME,
      VK_KHR_BUFFER_DEVICE_ADDRESS_EXTENSION_NAME
  )

private fun fetchPlatformRequiredExtensions(): List<String> =
  listOfNotNull(macos(VK_KHR_PORTABILITY_SUBSET_EXTENSION_NAME))

private fun fetchSupportedDeviceExtensions(gpu: Gpu): Set<String> =
  gpu.enumerateDeviceExtensionProperties().map { it.extensionNameString() }.toSet()

private fun showUnsupported(
    unsupportedExtensions: Set<String>,
    engineToDeviceExtensions: Map<String, VulkanGraphicsExtension>
) {
  println("Unsupported and required instance extensions:")
  unsupportedExtensions.forEach {
    val extension = engineToDeviceExtensions[it]
    // Minimal and platform names have no engine entry, so the lookup yields null and "null" is
    // printed.
    println("  $it required by ${extension?.javaClass?.name}")
  }
}
