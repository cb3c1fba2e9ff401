/*
 * Extension functions that record a frame's draw commands into a command buffer: begin recording,
 * start a render pass on the swapchain's current framebuffer, bind a graphics pipeline, set
 * viewport and scissor, push constants, bind a 32-bit index buffer and issue indexed draws. Every
 * Vulkan struct and byte buffer is allocated on the caller's MemoryStack, so that frame must stay
 * open until each call returns.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.math.Int2
import io.landedor.core.math.IntRect
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.pipelines.Pipeline
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.vulkan.CommandBuffer

import java.nio.ByteBuffer

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10.VK_INDEX_TYPE_UINT32
import org.lwjgl.vulkan.VK10.VK_PIPELINE_BIND_POINT_GRAPHICS
import org.lwjgl.vulkan.VK10.VK_SUBPASS_CONTENTS_INLINE
import org.lwjgl.vulkan.VkClearValue
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkRect2D
import org.lwjgl.vulkan.VkRenderPassBeginInfo
import org.lwjgl.vulkan.VkViewport

fun CommandBuffer.begin(stack: MemoryStack) {
  // Zero flags and no inheritance info, as suits a primary buffer recorded with no special usage
  // flags.
  val info = VkCommandBufferBeginInfo.calloc(stack)
  info.`sType$Default`()
  info.pNext(NULL)
  info.flags(0)
  info.pInheritanceInfo(null)

  begin(info)
}

fun CommandBuffer.beginRenderPass(
    stack: MemoryStack,
    depthStencil: Float,
    renderPass: RenderPass,
    swapchain: Swapchain,
    size: Int2
) {
  // Clear values are matched to attachments by index: entry 0 clears the colour attachment, entry
  // 1 the depth/stencil attachment.
  val clearValue = createClearValue(stack, depthStencil)
  val renderPassBeginInfo = createRenderPassBeginInfo(stack, renderPass, swapchain, size, clearValue)

  // Inline contents: the pass's commands are recorded in this buffer, not in
  // secondary ones.
  beginRenderPass(renderPassBeginInfo, VK_SUBPASS_CONTENTS_INLINE)
}

fun CommandBuffer.bindGraphicsPipeline(pipeline: Pipeline) {
  bindPipeline(VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline)
}

fun CommandBuffer.pushConstants(stack: MemoryStack, layout: Long, stage: Int, offset: Int, bytes: ByteArray) {
  val buffer = pushConstantsBuffer(stack, bytes)
  pushConstants(layout, stage, offset, buffer)
}

fun CommandBuffer.setViewport(stack: MemoryStack, size: Int2) {
  val buffer = viewports(stack, size)
  // Writes one viewport into slot 0.
  setViewport(0, buffer)
}

fun CommandBuffer.bindIndexBuffer(buffer: Buffer, offset: Long = 0) {
  // Indices are read as 32-bit unsigned integers, so index data must use that width.
  bindIndexBuffer(buffer, offset, VK_INDEX_TYPE_UINT32)
}

fun CommandBuffer.drawIndexed(count: Int, firstIndex: Int, firstVertex: Int) {
  // Draws one instance starting at instance 0; firstVertex is passed as the vertex offset added to
  // every index read.
  drawIndexed(count, 1, firstIndex, firstVertex, 0)
}

fun CommandBuffer.setScissor(stack: MemoryStack, scissors: IntRect) {
  // Wraps the single rectangle in a list and writes it into scissor slot 0.
  setScissor(stack, 0, listOf(scissors))
}

private fun createClearValue(stack: MemoryStack, depthStencil: Float): VkClearValue.Buffer {
  // calloc zeroes both entries, so any field not set below stays 0.
  val buffer = VkClearValue.calloc(2, stack)
  val initializer = BufferInitializer(buffer)
  initializer.at(0) {
    // Clears every channel, alpha included, to 0.2, giving an opaque-looking dark grey.
    color().float32(0, 0.2f).float32(1, 0.2f).float32(2, 0.2f).float32(3, 0.2f)
  }
  initializer.at(1) {
    // The stencil is always cleared to 0; only the depth value comes from the caller.
    depthStencil().depth(depthStencil).stencil(0)
  }

  return buffer
}

private fun createRenderPassBeginInfo(
    stack: MemoryStack,
    renderPass: RenderPass,
    swapchain: Swapchain,
    size: Int2,
    clear: VkClearValue.Buffer
): VkRenderPassBeginInfo {
  val info = VkRenderPassBeginInfo.calloc(stack)
  info.`sType$Default`()
  info.pNext(NULL)
  info.renderPass(renderPass.vulkanRenderPass)
  // Targets whichever framebuffer the swapchain reports as current, so an image must have been
  // acquired before this call.
  info.framebuffer(swapchain.currentFramebuffer)
  // The render area starts at the origin and spans size; for example, (800, 600) gives the
  // rectangle x 0, y 0, width 800, height 600.
  info.renderArea { it.renderArea(size) }
  // LWJGL sets clearValueCount from the buffer's remaining count, 2 here.
  info.pClearValues(clear)

  return info
}

private fun VkRect2D.renderArea(size: Int2) {
  offset { it.x(0).y(0) }
  extent { it.width(size.x).height(size.y) }
}

private fun pushConstantsBuffer(stack: MemoryStack, bytes: ByteArray): ByteBuffer =
  stack.malloc(bytes.size).put(bytes).flip()

private fun viewports(stack: MemoryStack, size: Int2): VkViewport.Buffer {
  // x and y stay 0 from calloc, so the viewport starts at the top-left corner.
  val buffer = VkViewport.calloc(1, stack)
  val initializer = BufferInitializer(buffer)
  initializer.at(0) {
    width(size.x.toFloat())
    height(size.y.toFloat())
    minDepth(0.0f)
    maxDepth(1.0f)
  }

  return buffer
}
