/*
 * Records image layout transitions into a command buffer through pipeline barriers, with one
 * function per use: depth attachments, host-written textures, and the swapchain image at the start
 * and end of drawing. Each public function pairs source and destination pipeline stages with a
 * one-element barrier buffer built by a matching private function, whose access masks and layouts
 * mirror those stages. The draw-begin and draw-end barriers act on swapchain.currentImage, so
 * within a frame the begin barrier goes before rendering and the end barrier before presentation.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.graphics.VulkanImage
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.vma.ImageWithAllocation
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkImageSubresourceRange

fun CommandBuffer.setDepthMemoryBarrier(images: Array<ImageWithAllocation>) {
    // Issues a separate pipelineBarrier call for each image rather than one call with all
    // barriers, and an empty array records nothing.
    images.forEach {
        pipelineBarrier(
            VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
            VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT,
            0,
            null,
            null,
            createDepthMemoryBarrier(it)
        )
    }
}

fun CommandBuffer.setTextureMemoryBarrier(image: VulkanImage) {
    pipelineBarrier(
        VK_PIPELINE_STAGE_HOST_BIT,
        VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
        0,
        null,
        null,
        createTextureMemoryBarrier(image)
    )
}

fun CommandBuffer.setDrawBeginMemoryBarrier(swapchain: Swapchain) {
    pipelineBarrier(
        VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
        VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
        0,
        null,
        null,
        createDrawBeginMemoryBarrier(swapchain)
    )
}

fun CommandBuffer.setDrawEndMemoryBarrier(swapchain: Swapchain) {
    pipelineBarrier(
        VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
        VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
        0,
        null,
        null,
        createDrawEndMemoryBarrier(swapchain)
    )
}

private fun CommandBuffer.createDepthMemoryBarrier(
    image: ImageWithAllocation
): VkImageMemoryBarrier.Buffer = keep { stack ->
    VkImageMemoryBarrier.calloc(1, stack).also { buffer ->
        BufferInitializer(buffer).at(0) {
            // An UNDEFINED old layout with no source access lets the driver discard earlier
            // contents, and only depth writes from early fragment tests wait on it.
            `sType$Default`()
                .pNext(NULL)
                .srcAccessMask(0)
                .dstAccessMask(VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT)
                .oldLayout(VK_IMAGE_LAYOUT_UNDEFINED)
                .newLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
                .srcQueueFamilyIndex(0)
                .dstQueueFamilyIndex(0)
                .image(image.image)
                .subresourceRange { it.setup(VK_IMAGE_ASPECT_DEPTH_BIT) }
        }
    }
}

private fun CommandBuffer.createTextureMemoryBarrier(image: VulkanImage): VkImageMemoryBarrier.Buffer = keep { stack ->
    VkImageMemoryBarrier.calloc(1, stack).also { buffer ->
        BufferInitializer(buffer).at(0) {
            `sType$Default`()
                .pNext(NULL)
                .srcAccessMask(VK_ACCESS_HOST_WRITE_BIT)
                .dstAccessMask(VK_ACCESS_SHADER_READ_BIT or VK_ACCESS_INPUT_ATTACHMENT_READ_BIT)
                .oldLayout(VK_IMAGE_LAYOUT_PREINITIALIZED)
                .newLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                .srcQueueFamilyIndex(0)
                .dstQueueFamilyIndex(0)
                .image(image.vulkanImage)
                .subresourceRange { it.setup(VK_IMAGE_ASPECT_COLOR_BIT) }
        }
    }
}

private fun CommandBuffer.createDrawBeginMemoryBarrier(
    swapchain: Swapchain
): VkImageMemoryBarrier.Buffer = keep { stack ->
    VkImageMemoryBarrier.calloc(1, stack).also { buffer ->
        BufferInitializer(buffer).at(0) {
            `sType$Default`()
                .pNext(NULL)
                .srcAccessMask(0)
                .dstAccessMask(VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
                .oldLayout(VK_IMAGE_LAYOUT_UNDEFINED)
                .newLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(swapchain.currentImage)
                .subresourceRange { it.setup(VK_IMAGE_ASPECT_COLOR_BIT) }
        }
    }
}

private fun CommandBuffer.createDrawEndMemoryBarrier(
    swapchain: Swapchain
): VkImageMemoryBarrier.Buffer = keep { stack ->
    VkImageMemoryBarrier.calloc(1, stack).also { buffer ->
        BufferInitializer(buffer).at(0) {
            `sType$Default`()
                .pNext(NULL)
                .srcAccessMask(VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
                .dstAccessMask(VK_ACCESS_MEMORY_READ_BIT)
                .oldLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                .newLayout(VK_IMAGE_LAYOUT_PRESENT_SRC_KHR)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(swapchain.currentImage)
                .subresourceRange { it.setup(VK_IMAGE_ASPECT_COLOR_BIT) }
        }
    }
}

/**
 * Covers exactly mip level 0 and array layer 0, so images with more levels or layers are only
 * partly transitioned.
 */
private fun VkImageSubresourceRange.setup(aspectMask: Int): VkImageSubresourceRange = this
    .aspectMask(aspectMask)
    .baseMipLevel(0).levelCount(1)
    .baseArrayLayer(0).layerCount(1)
