/*
 * Supplies the layout binding, pool size and per-frame write for a storage image used by the ray
 * generation stage. Every Vulkan struct is built inside keep on the delegated arena. initialize
 * reads the array stored by setup, so each index it gets must be a valid position in that array.
 */
package io.landedor.graphics.voxels.descriptors

import io.landedor.graphics.FrameDescriptorProvider
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.swapchain.SwapchainBuffer
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR
import org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL
import org.lwjgl.vulkan.VkDescriptorImageInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkWriteDescriptorSet

/**
 * Binding 1 of each frame set: the swapchain image of that frame, which the rays write in the
 * general layout. setup must run with the current swapchain before the sets are written.
 */
class OutputImage(arena: Arena) : Arena by arena, FrameDescriptorProvider {

    /**
     * As a lateinit property, reading it before setup throws UninitializedPropertyAccessException.
     */
    private lateinit var framebuffer: Array<SwapchainBuffer>

    /**
     * Replaces the stored array. Sets written before this call keep pointing at the old views
     * until they are written again.
     */
    fun setup(framebuffer: Array<SwapchainBuffer>) {
        this.framebuffer = framebuffer
    }

    override val bindings: List<VkDescriptorSetLayoutBinding>
        get() = keep {
            listOf(
                VkDescriptorSetLayoutBinding.calloc(this)
                    .binding(1)
                    .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                    .descriptorCount(1)
                    .stageFlags(VK_SHADER_STAGE_RAYGEN_BIT_KHR)
            )
        }

    /**
     * One storage image descriptor per framebuffer: with 3 framebuffers the pool holds 3, one for
     * each frame's set.
     */
    override fun poolSizes(framebufferCount: Int) = keep {
        listOf(
            VkDescriptorPoolSize.calloc(this)
                .type(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                .descriptorCount(framebufferCount)
        )
    }

    /**
     * The image info is allocated on this arena too, so the returned write stays valid only while
     * the arena frame used by keep is.
     */
    override fun initialize(descriptorSet: Long, index: Int) = keep {
        listOf(
            VkWriteDescriptorSet.calloc(this)
                .`sType$Default`()
                .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE)
                .dstBinding(1)
                .dstSet(descriptorSet)
                .descriptorCount(1)
                .pImageInfo(
                    VkDescriptorImageInfo.calloc(1, this).also { info ->
                        BufferInitializer(info).at(0) {
                            // index picks the swapchain buffer, so frame set 2 points at
                            // framebuffer[2].view.
                            imageView(framebuffer[index].view)
                            imageLayout(VK_IMAGE_LAYOUT_GENERAL)
                        }
                    }
                )
        )
    }
}
