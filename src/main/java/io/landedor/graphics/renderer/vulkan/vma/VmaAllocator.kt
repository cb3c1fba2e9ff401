/*
 * Creates a VMA allocator for a Vulkan 1.3 device and hands out buffers and images allocated from
 * it. createVmaAllocator fills in the create info and builds the allocator, whose handle is
 * created during construction. createBuffer and createImage pass that handle into the wrappers
 * they return, so those wrappers must be destroyed before the allocator.
 */
package io.landedor.graphics.renderer.vulkan.vma

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.StackArena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.Instance
import org.lwjgl.PointerBuffer
import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.util.vma.VmaAllocationInfo
import org.lwjgl.util.vma.VmaAllocatorCreateInfo
import org.lwjgl.util.vma.VmaVulkanFunctions
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkImageCreateInfo

public class VmaAllocator(private val arena: StackArena, allocatorCreateInfo: VmaAllocatorCreateInfo) : Arena by arena {
    /**
     * Created while the object initializes, so every other method can use the handle without a
     * null check.
     */
    public val handle: Long = createAllocator(allocatorCreateInfo)

    public fun createBuffer(
        bufferCreateInfo: VkBufferCreateInfo,
        allocationCreateInfo: VmaAllocationCreateInfo
    ): GpuBuffer = arena {
        val bufferBuffer = mallocLong(1)
        val allocationBuffer = mallocPointer(1)
        check(
            Vma.vmaCreateBuffer(
                handle,
                bufferCreateInfo,
                allocationCreateInfo,
                bufferBuffer,
                allocationBuffer,
                null
            )
        )
        // The buffer shares this allocator's stack arena for its own scratch allocations.
        GpuBuffer(arena, handle, bufferBuffer.get(0), allocationBuffer.get(0))
    }

    public fun createImage(
        imageCreateInfo: VkImageCreateInfo,
        allocationCreateInfo: VmaAllocationCreateInfo
    ): ImageWithAllocation = arena {
        val imageBuffer = mallocLong(1)
        val allocationBuffer = mallocPointer(1)
        check(
            Vma.vmaCreateImage(
                handle,
                imageCreateInfo,
                allocationCreateInfo,
                imageBuffer,
                allocationBuffer,
                null
            )
        )
        // Wraps the returned allocation pointer as a struct view at that address;
        // ImageWithAllocation later passes the same address back when destroying.
        val allocationInfo = VmaAllocationInfo.create(allocationBuffer.get(0))
        ImageWithAllocation(handle, imageBuffer.get(0), allocationInfo)
    }

    /**
     * VMA does not allow the allocator to be destroyed while buffers or images from it are still
     * alive.
     */
    public fun destroy() {
        Vma.vmaDestroyAllocator(handle)
    }

    private fun createAllocator(createInfo: VmaAllocatorCreateInfo): Long = arena {
        val allocatorBuffer: PointerBuffer = mallocPointer(1)
        check(Vma.vmaCreateAllocator(createInfo, allocatorBuffer))
        allocatorBuffer.get(0)
    }
}

public fun Arena.createVmaAllocator(
    instance: Instance,
    gpu: Gpu,
    device: Device
): VmaAllocator = arena {
    // Lets VMA load the Vulkan function pointers it needs from this instance and device.
    val vulkanFunctions = VmaVulkanFunctions.calloc(this).set(instance.vulkanInstance, device.handle)

    val stackArena = StackArena(this)
    val info = VmaAllocatorCreateInfo.calloc(this)
    // Permits buffers from this allocator to be created with shader device-address usage.
    info.flags(Vma.VMA_ALLOCATOR_CREATE_BUFFER_DEVICE_ADDRESS_BIT)
    info.physicalDevice(gpu.physicalDevice)
    info.device(device.handle)
    info.pVulkanFunctions(vulkanFunctions)
    info.instance(instance.vulkanInstance)
    info.vulkanApiVersion(VK13.VK_API_VERSION_1_3)

    // The create info and function table only need to outlive this call, because the allocator is
    // created inside the constructor.
    VmaAllocator(stackArena, info)
}
