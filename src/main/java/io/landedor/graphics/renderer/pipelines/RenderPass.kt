/*
 * Builds a Vulkan render pass with one graphics subpass that writes a color attachment at index 0
 * and a depth attachment at index 1. Callers build the descriptions with createAttachments and
 * createSubpass on a MemoryStack, then pass them to the RenderPass constructor, which creates the
 * handle at once. Every description struct lives on that stack, so the render pass must be created
 * before the stack frame is popped. destroy releases the handle.
 */
package io.landedor.graphics.renderer.pipelines

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkAttachmentDescription
import org.lwjgl.vulkan.VkAttachmentReference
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
     * Created during construction, while the stack-allocated structs are still valid; the result
     * code of vkCreateRenderPass goes through check.
     */
    val vulkanRenderPass = createRenderPass(stack, renderPassCreateInfo(stack, attachments, subpass))

    fun destroy() {
        vkDestroyRenderPass(vulkanDevice, vulkanRenderPass, null)
    }

    private fun createRenderPass(stack: MemoryStack, renderPipelineInfo: VkRenderPassCreateInfo): Long {
        // A one-element stack buffer that receives the handle written by vkCreateRenderPass.
        val buffer = stack.mallocLong(1)

        vkCreateRenderPass(vulkanDevice, renderPipelineInfo, null, buffer).check()

        return buffer.get(0)
    }

    private fun renderPassCreateInfo(
            stack: MemoryStack,
            attachments: VkAttachmentDescription.Buffer,
            subpass: VkSubpassDescription.Buffer
    ): VkRenderPassCreateInfo {
        // calloc zeroes flags, pNext and dependencies. The LWJGL setters pAttachments and
        // pSubpasses also fill attachmentCount and subpassCount from the buffer sizes, which are 2
        // and 1 here.
        return VkRenderPassCreateInfo.calloc(stack)
                .`sType$Default`()
                .pAttachments(attachments)
                .pSubpasses(subpass)
    }

}

fun createAttachments(
        stack: MemoryStack,
        colorFormat: Int,
        depthFormat: Int
): VkAttachmentDescription.Buffer {
    // malloc leaves the memory uninitialized, so both helpers must set every field. The order
    // fixes indices 0 and 1, which the references in createSubpass point to.
    val attachments = VkAttachmentDescription.malloc(2, stack)

    colorAttachment(attachments.get(0), colorFormat)
    depthAttachment(attachments.get(1), depthFormat)

    return attachments
}

fun createSubpass(stack: MemoryStack): VkSubpassDescription.Buffer {
    // calloc leaves the input, resolve and preserve attachments empty. The color reference targets
    // attachment 0 and the depth reference targets attachment 1, matching the order in
    // createAttachments.
    return VkSubpassDescription.calloc(1, stack)
            .pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS)
            .colorAttachmentCount(1)
            .pColorAttachments(colorAttachmentReference(stack))
            .pDepthStencilAttachment(depthAttachmentReference(stack))
}

// Color contents are not loaded; the attachment stays in color-attachment layout.
private fun colorAttachment(attachment: VkAttachmentDescription, colorFormat: Int) {
    // STORE keeps what the subpass writes after the pass ends. Because load is DONT_CARE, pixels
    // the pass does not write hold undefined values.
    attachment
            .flags(0)
            .format(colorFormat)
            .samples(VK_SAMPLE_COUNT_1_BIT)
            .loadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE)
            .storeOp(VK_ATTACHMENT_STORE_OP_STORE)
            .stencilLoadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE)
            .stencilStoreOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
            .initialLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
            .finalLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
}

private fun depthAttachment(attachment: VkAttachmentDescription, depthFormat: Int) {
    // Depth is cleared at the start of the pass and discarded at the end, so a clear value must be
    // supplied when the pass begins. Both layouts are depth-stencil-optimal, so no transition
    // happens, and stencil is ignored.
    attachment
            .flags(0)
            .format(depthFormat)
            .samples(VK_SAMPLE_COUNT_1_BIT)
            .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR)
            .storeOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
            .stencilLoadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE)
            .stencilStoreOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
            .initialLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
            .finalLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
}

private fun colorAttachmentReference(stack: MemoryStack): VkAttachmentReference.Buffer {
    // Returned as a one-element Buffer because pColorAttachments takes an array.
    return VkAttachmentReference.malloc(1, stack)
            .attachment(0)
            .layout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
}

private fun depthAttachmentReference(stack: MemoryStack): VkAttachmentReference {
    // A single struct, since pDepthStencilAttachment takes at most one reference.
    return VkAttachmentReference.malloc(stack)
            .attachment(1)
            .layout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
}
