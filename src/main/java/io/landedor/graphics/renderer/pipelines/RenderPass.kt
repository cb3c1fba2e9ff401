package io.landedor.graphics.renderer.pipelines

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkAttachmentDescription
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkRenderPassCreateInfo
import org.lwjgl.vulkan.VkSubpassDescription

class RenderPass(
        stack: MemoryStack,
        private val vulkanDevice: VkDevice,
        attachments: VkAttachmentDescription.Buffer,
        subpass: VkSubpassDescription.Buffer
) {

    /**
     * The render pass is created during construction, so the stack-held attachment and subpass
     * structs only need to live until the constructor returns.
     */
    val vulkanRenderPass = createRenderPass(stack, renderPassCreateInfo(stack, attachments, subpass))

    fun destroy() {
        vkDestroyRenderPass(vulkanDevice, vulkanRenderPass, null)
    }

    private fun createRenderPass(stack: MemoryStack, renderPipelineInfo: VkRenderPassCreateInfo): Long {
        // One-slot stack buffer receives the new handle; check() runs on the result before the
        // handle is read.
        val buffer = stack.mallocLong(1)

        vkCreateRenderPass(vulkanDevice, renderPipelineInfo, null, buffer).check()

        return buffer.get(0)
    }

    private fun renderPassCreateInfo(
            stack: MemoryStack,
            attachments: VkAttachmentDescription.Buffer,
            subpass: VkSubpassDescription.Buffer
    ): VkRenderPassCreateInfo {
        // calloc zeroes flags and dependencies; LWJGL derives attachment and subpass counts from
        // the buffer sizes.
        return VkRenderPassCreateInfo.calloc(stack)
                .`sType$Default`()
                .pAttachments(attachments)
                .pSubpasses(subpass)
    }

}
