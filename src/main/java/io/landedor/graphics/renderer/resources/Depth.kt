/*
 * Builds one depth image per framebuffer at construction, each with its own allocation and an
 * attached depth-only view. The class takes its arena's members by delegation, and its private
 * builders get their Vulkan create-info structs from the arena's keep block. The images are freed
 * only when destroyImages is called.
 */
package io.landedor.graphics.renderer.resources

import io.landedor.core.math.Int2
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.vma.ImageWithAllocation
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import org.lwjgl.util.vma.Vma.VMA_MEMORY_USAGE_AUTO
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkImageCreateInfo
import org.lwjgl.vulkan.VkImageViewCreateInfo

class Depth internal constructor(
    arena: Arena,
    private val device: Device,
    private val vmaAllocator: VmaAllocator,
    pixelSize: Int2,
    framebufferCount: Int
) : Arena by arena {
    /**
     * Must stay declared above depthStencilImages, because initializers run in order and
     * createImages reads this value through the builders.
     */
    val depthFormat = VK_FORMAT_D32_SFLOAT

    val depthStencilImages = createImages(pixelSize, framebufferCount)

    private fun createImages(pixelSize: Int2, framebufferCount: Int): Array<ImageWithAllocation> {
        // Built once and reused: each iteration only swaps the image handle via image(...), so
        // every view shares the same format and range.
        val depthStencilViewCreateInfo = depthStencilImageViewCreateInfo()
        // A framebufferCount of zero yields an empty array.
        val images = (0 until framebufferCount).map {
            val depthImageCreateInfo = depthImageCreateInfo(pixelSize)
            val allocationCreateInfo = allocationCreateInfo()
            val imageWithAllocation = vmaAllocator.createImage(depthImageCreateInfo, allocationCreateInfo)
            val info = depthStencilViewCreateInfo.image(imageWithAllocation.image)
            val imageView = device.createImageView(info)
            imageWithAllocation.attachView(imageView)
        }
        return images.toTypedArray()
    }

    fun destroyImages() {
        depthStencilImages.forEach {
            it.destroy()
            // Views are nullable, so an entry without one is skipped.
            it.view?.let { imageView ->
                device.destroyImageView(imageView)
            }
        }
    }

    /**
     * Depth aspect only, with one mip level and one layer, matching the image created below.
     */
    private fun depthStencilImageViewCreateInfo(): VkImageViewCreateInfo = keep { stack ->
        VkImageViewCreateInfo.calloc(stack)
            .`sType$Default`()
            .viewType(VK_IMAGE_VIEW_TYPE_2D)
            .format(depthFormat)
            .subresourceRange { it.aspectMask(VK_IMAGE_ASPECT_DEPTH_BIT).levelCount(1).layerCount(1) }
    }

    private fun depthImageCreateInfo(size: Int2): VkImageCreateInfo = keep { stack ->
        VkImageCreateInfo.calloc(stack)
            .`sType$Default`()
            .imageType(VK_IMAGE_TYPE_2D)
            .format(depthFormat)
            .mipLevels(1)
            .arrayLayers(1)
            .samples(VK_SAMPLE_COUNT_1_BIT)
            .tiling(VK_IMAGE_TILING_OPTIMAL)
            .usage(VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT or VK_IMAGE_USAGE_SAMPLED_BIT)
            .extent { it.set(size.x, size.y, 1) }
    }

    private fun allocationCreateInfo(): VmaAllocationCreateInfo = keep { stack ->
        VmaAllocationCreateInfo.calloc(stack)
            .usage(VMA_MEMORY_USAGE_AUTO)
    }
}
