/*
 * Builds the create info for one graphics pipeline. setupPipeline fills each state field from a
 * private helper, and every helper allocates on the caller's MemoryStack. The pipeline draws
 * triangle lists with filled polygons and no culling. It tests and writes depth with
 * less-or-equal, uses one sample with alpha blending, and leaves viewport and scissor to be set
 * while recording.
 */
package io.landedor.graphics.renderer.pipelines

import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo

/**
 * The caller supplies the vertex input state, so the vertex layout comes from outside while every
 * other state is fixed here. Vulkan requires layout and renderPass to belong to the device the
 * pipeline is created on.
 */
fun setupPipeline(
        stack: MemoryStack,
        shaderStages: ShaderStages,
        layout: Long,
        renderPass: RenderPass,
        vkPipelineVertexInputStateCreateInfo: VkPipelineVertexInputStateCreateInfo
): VkGraphicsPipelineCreateInfo.Buffer {

    // Every nested struct is allocated on the given stack, so the returned info is valid only
    // until that stack frame pops. Create the pipeline before then.
    return VkGraphicsPipelineCreateInfo.calloc(1, stack)
            .`sType$Default`()
            .pStages(shaderStages.getStages(stack))
            .pVertexInputState(vkPipelineVertexInputStateCreateInfo)
            .pInputAssemblyState(inputAssemblyStateCreateInfo(stack))
            .pViewportState(viewportStateCreateInfo(stack))
            .pRasterizationState(rasterizationStateCreateInfo(stack))
            .pMultisampleState(multisampleStateCreateInfo(stack))
            .pDepthStencilState(createDepthStencil(stack))
            .pColorBlendState(colorBlendStateCreateInfo(stack))
            .pDynamicState(dynamicStateCreateInfo(stack))
            .layout(layout)
            .renderPass(renderPass.vulkanRenderPass)
}

private fun dynamicStateCreateInfo(stack: MemoryStack): VkPipelineDynamicStateCreateInfo {
    // Viewport and scissor are dynamic, so command buffers must set both before drawing with this
    // pipeline.
    return VkPipelineDynamicStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .pDynamicStates(stack.ints(
                    VK_DYNAMIC_STATE_VIEWPORT,
                    VK_DYNAMIC_STATE_SCISSOR
            ))
}

/**
 * LWJGL derives attachmentCount from the buffer length, which is one here.
 */
private fun colorBlendStateCreateInfo(stack: MemoryStack): VkPipelineColorBlendStateCreateInfo {
    // One blend state, matching the single color attachment of the subpass.
    return VkPipelineColorBlendStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .pAttachments(createColorBlendAttachment(stack))
}

private fun createColorBlendAttachment(stack: MemoryStack): VkPipelineColorBlendAttachmentState.Buffer {
    // Color = src * a + dst * (1 - a). For example, a = 0.25 gives 25% source and 75% destination.
    // Output alpha is the source alpha.
    return VkPipelineColorBlendAttachmentState.calloc(1, stack)
            .blendEnable(true)
            .srcColorBlendFactor(VK_BLEND_FACTOR_SRC_ALPHA)
            .dstColorBlendFactor(VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA)
            .colorBlendOp(VK_BLEND_OP_ADD)
            .srcAlphaBlendFactor(VK_BLEND_FACTOR_ONE)
            .dstAlphaBlendFactor(VK_BLEND_FACTOR_ZERO)
            .colorWriteMask(VK_COLOR_COMPONENT_R_BIT or VK_COLOR_COMPONENT_G_BIT or VK_COLOR_COMPONENT_B_BIT or VK_COLOR_COMPONENT_A_BIT)
}

/**
 * One sample per pixel and no sample mask. calloc leaves sample shading and alpha-to-coverage off.
 */
private fun multisampleStateCreateInfo(stack: MemoryStack): VkPipelineMultisampleStateCreateInfo {
    return VkPipelineMultisampleStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .pSampleMask(null)
            .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT)
}

/**
 * With no culling, winding order does not matter and both sides of every triangle are drawn.
 * lineWidth must be 1 unless the wide lines feature is enabled.
 */
private fun rasterizationStateCreateInfo(stack: MemoryStack): VkPipelineRasterizationStateCreateInfo {
    return VkPipelineRasterizationStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .polygonMode(VK_POLYGON_MODE_FILL)
            .cullMode(VK_CULL_MODE_NONE)
            .depthClampEnable(false)
            .rasterizerDiscardEnable(false)
            .depthBiasEnable(false)
            .lineWidth(1f)
}

private fun viewportStateCreateInfo(stack: MemoryStack): VkPipelineViewportStateCreateInfo {
    // Only the counts are set. The viewport and scissor pointers stay null because both are
    // dynamic.
    return VkPipelineViewportStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .viewportCount(1)
            .scissorCount(1)
}

/**
 * primitiveRestartEnable stays false from calloc, so each group of three indices forms one
 * triangle.
 */
private fun inputAssemblyStateCreateInfo(stack: MemoryStack): VkPipelineInputAssemblyStateCreateInfo {
    return VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST)
}

/**
 * LESS_OR_EQUAL lets a fragment at the stored depth pass. For example, with 0.5 stored, a fragment
 * at 0.5 passes and one at 0.51 fails, so a second pass over the same geometry still draws.
 */
private fun createDepthStencil(stack: MemoryStack): VkPipelineDepthStencilStateCreateInfo {
    return VkPipelineDepthStencilStateCreateInfo.calloc(stack)
            .`sType$Default`()
            .depthTestEnable(true)
            .depthWriteEnable(true)
            .depthCompareOp(VK_COMPARE_OP_LESS_OR_EQUAL)
            .depthBoundsTestEnable(false)
            .stencilTestEnable(false)
            .apply {
                // Front faces use the same stencil ops as back faces.
                front(
                        back()
                                .failOp(VK_STENCIL_OP_KEEP)
                                .passOp(VK_STENCIL_OP_KEEP)
                                .compareOp(VK_COMPARE_OP_ALWAYS)
                )
            }
}
