/*
 * Creates a Vulkan image from a create info the caller builds, then offers the steps that follow:
 * querying memory requirements, binding a Memory at offset 0, and creating a view. All structs go
 * on the caller's MemoryStack, and only handles are kept.
 */
package io.landedor.graphics.renderer.graphics

import io.landedor.graphics.renderer.memory.Memory
import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkImageCreateInfo
import org.lwjgl.vulkan.VkImageViewCreateInfo
import org.lwjgl.vulkan.VkMemoryRequirements

class VulkanImage(stack: MemoryStack, private val vulkanDevice: VkDevice, createInfo: VkImageCreateInfo) {
    val vulkanImage: Long = initialize(stack, createInfo)

    /**
     * Returns a 2D view of mip level 0 and array layer 0, with identity swizzle and the color
     * aspect. It fits single-level color textures, not depth or mipmapped images.
     */
    fun createImageView(stack: MemoryStack, textureFormat: Int): Long {
        return imageViewCreateInfo(stack, vulkanImage, textureFormat)
            .run { createImageView(stack, this) }
    }

    fun memoryRequirements(stack: MemoryStack): VkMemoryRequirements {
        val memoryRequirements = VkMemoryRequirements.malloc(stack)
        vkGetImageMemoryRequirements(vulkanDevice, vulkanImage, memoryRequirements)
        return memoryRequirements
    }

    /**
     * Binding at offset 0 means the Memory must hold at least the size reported by
     * memoryRequirements from its start.
     */
    fun bindMemory(memory: Memory) {
        check(vkBindImageMemory(vulkanDevice, vulkanImage, memory.vulkanMemory, 0))
    }

    private fun initialize(stack: MemoryStack, createInfo: VkImageCreateInfo): Long {
        val imageHandler = stack.mallocLong(1)
        check(vkCreateImage(vulkanDevice, createInfo, null, imageHandler))
        return imageHandler[0]
    }

    private fun createImageView(stack: MemoryStack, imageViewCreateInfo: VkImageViewCreateInfo): Long {
        val imageViewHandler = stack.mallocLong(1)
        check(vkCreateImageView(vulkanDevice, imageViewCreateInfo, null, imageViewHandler))
        return imageViewHandler[0]
    }

    /**
     * malloc leaves the struct uninitialized, so every field, including pNext and flags, is set
     * explicitly.
     */
    private fun imageViewCreateInfo(stack: MemoryStack, image: Long, textureFormat: Int): VkImageViewCreateInfo =
        VkImageViewCreateInfo.malloc(stack)
            .`sType$Default`()
            .pNext(0)
            .image(image)
            .viewType(VK_IMAGE_VIEW_TYPE_2D)
            .format(textureFormat)
            .flags(0)
            .components {
                it.r(VK_COMPONENT_SWIZZLE_R)
                    .g(VK_COMPONENT_SWIZZLE_G)
                    .b(VK_COMPONENT_SWIZZLE_B)
                    .a(VK_COMPONENT_SWIZZLE_A)
            }
            .subresourceRange {
                it.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .baseMipLevel(0)
                    .levelCount(1)
                    .baseArrayLayer(0)
                    .layerCount(1)
            }
}
