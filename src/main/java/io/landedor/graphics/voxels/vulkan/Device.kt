package io.landedor.graphics.voxels.vulkan

import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.vulkan.VK12
import org.lwjgl.vulkan.VkBufferDeviceAddressInfo

/**
 * The buffer must have been created with shader device address usage.
 */
fun Device.getBufferDeviceAddress(info: VkBufferDeviceAddressInfo): Long =
    VK12.vkGetBufferDeviceAddress(handle, info)
