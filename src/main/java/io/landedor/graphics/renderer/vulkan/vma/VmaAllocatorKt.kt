@file:JvmName("VmaAllocatorKt")

package io.landedor.graphics.renderer.vulkan.vma

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.StackArena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.Instance
import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocatorCreateInfo
import org.lwjgl.util.vma.VmaVulkanFunctions
import org.lwjgl.vulkan.VK13

public fun Arena.createVmaAllocator(
    instance: Instance,
    gpu: Gpu,
    device: Device
): VmaAllocator = arena {
    // Function pointers are taken from the instance and device that LWJGL has already loaded.
    val vulkanFunctions = VmaVulkanFunctions.calloc(this).set(instance.vulkanInstance, device.handle)

    val stackArena = StackArena(this)
    val info = VmaAllocatorCreateInfo.calloc(this)
    // Lets buffers created with device-address usage be given GPU addresses; the device must have
    // that feature enabled.
    info.flags(Vma.VMA_ALLOCATOR_CREATE_BUFFER_DEVICE_ADDRESS_BIT)
    info.physicalDevice(gpu.physicalDevice)
    info.device(device.handle)
    info.pVulkanFunctions(vulkanFunctions)
    info.instance(instance.vulkanInstance)
    // Should not exceed the API version the instance and device were created with.
    info.vulkanApiVersion(VK13.VK_API_VERSION_1_3)

    VmaAllocator(stackArena, info)
}
