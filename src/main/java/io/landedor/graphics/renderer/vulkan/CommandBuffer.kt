/*
 * Wraps one Vulkan command buffer handle and records commands into it, each method passing the
 * handle and its arguments straight to the matching VK13 call; begin and end route their result
 * codes through check. It also implements Arena by delegating every member to the given arena.
 * Methods that build native arrays take the caller's MemoryStack, so those arrays are valid only
 * until that stack frame is popped. Recording calls belong between begin and end, and draw
 * commands between beginRenderPass and endRenderPass.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.core.math.IntRect
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.pipelines.Pipeline
import io.landedor.graphics.renderer.support.check
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkBufferCopy
import org.lwjgl.vulkan.VkBufferMemoryBarrier
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkExtent2D
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkMemoryBarrier
import org.lwjgl.vulkan.VkOffset2D
import org.lwjgl.vulkan.VkRect2D
import org.lwjgl.vulkan.VkRenderPassBeginInfo
import org.lwjgl.vulkan.VkViewport

/**
 * Delegates to an arena to allocate memory.
 */
class CommandBuffer(
    val arena: Arena,
    val handle: VkCommandBuffer
) : Arena by arena {

    fun begin(commandBufferBeginInfo: VkCommandBufferBeginInfo) =
        check(VK13.vkBeginCommandBuffer(handle, commandBufferBeginInfo))

    fun end() = check(VK13.vkEndCommandBuffer(handle))

    /**
     * Returns a one-slot pointer array holding this buffer's handle, allocated on the given stack
     * and valid only while its frame lives.
     */
    fun getPointer(stack: MemoryStack): PointerBuffer = stack.mallocPointer(1).put(0, handle)

    fun pipelineBarrier(
        srcStageMask: Int,
        dstStageMask: Int,
        dependencyFlags: Int,
        pMemoryBarrier: VkMemoryBarrier.Buffer?,
        pBufferMemoryBarrier: VkBufferMemoryBarrier.Buffer?,
        barrier: VkImageMemoryBarrier.Buffer?
    ) = VK13.vkCmdPipelineBarrier(
        handle,
        srcStageMask,
        dstStageMask,
        dependencyFlags,
        pMemoryBarrier,
        pBufferMemoryBarrier,
        barrier
    )

    fun beginRenderPass(renderPassBeginInfo: VkRenderPassBeginInfo, contents: Int) {
        VK13.vkCmdBeginRenderPass(handle, renderPassBeginInfo, contents)
    }

    fun bindPipeline(pipelineBindPoint: Int, pipeline: Pipeline) {
        VK13.vkCmdBindPipeline(handle, pipelineBindPoint, pipeline.vulkanPipeline)
    }

    fun pushConstants(layout: Long, stage: Int, offset: Int, pushConstantsBuffer: ByteBuffer) {
        VK13.vkCmdPushConstants(handle, layout, stage, offset, pushConstantsBuffer)
    }

    fun setViewport(firstViewport: Int, viewports: VkViewport.Buffer) {
        VK13.vkCmdSetViewport(handle, firstViewport, viewports)
    }

    /**
     * Wraps the single buffer and offset into one-element lists, so one binding is made and the
     * offset defaults to 0.
     */
    fun bindVertexBuffer(stack: MemoryStack, vertexBufferBindId: Int, buffer: Buffer, offset: Long = 0) {
        bindVertexBuffer(stack, vertexBufferBindId, listOf(buffer), listOf(offset))
    }

    fun bindVertexBuffer(stack: MemoryStack, vertexBufferBindId: Int, buffers: List<Buffer>, offsets: List<Long>) {
        // The binding count comes from the buffers list; offsets pair with buffers by index, so
        // both lists need the same length.
        val buffer = stack.longs(*buffers.map { it.vulkanBuffer }.toLongArray())
        VK13.vkCmdBindVertexBuffers(handle, vertexBufferBindId, buffer, stack.longs(*offsets.toLongArray()))
    }

    fun bindIndexBuffer(buffer: Buffer, offset: Long, indexType: Int) {
        VK13.vkCmdBindIndexBuffer(handle, buffer.vulkanBuffer, offset, indexType)
    }

    fun drawIndexed(
        count: Int,
        instanceCount: Int,
        firstIndex: Int,
        firstVertex: Int,
        firstInstance: Int
    ) {
        VK13.vkCmdDrawIndexed(handle, count, instanceCount, firstIndex, firstVertex, firstInstance)
    }

    fun setScissor(stack: MemoryStack, firstScissor: Int, scissors: List<IntRect>) {
        // The rects are converted onto the caller's stack, so the Vulkan array lives only as long
        // as that frame.
        VK13.vkCmdSetScissor(handle, firstScissor, scissors.toVkRects(stack))
    }

    fun endRenderPass() {
        VK13.vkCmdEndRenderPass(handle)
    }

    /**
     * Null, the default for dynamicOffsets, passes no dynamic offsets.
     */
    fun bindDescriptorSets(
        bindPoint: Int,
        pipelineLayout: Long,
        firstSet: Int,
        descriptorSets: LongBuffer,
        dynamicOffsets: IntBuffer? = null
    ) {
        VK13.vkCmdBindDescriptorSets(
            handle,
            bindPoint,
            pipelineLayout,
            firstSet,
            descriptorSets,
            dynamicOffsets
        )
    }

    fun copyBuffer(srcBuffer: Long, dstBuffer: Long, regions: VkBufferCopy.Buffer) {
        VK13.vkCmdCopyBuffer(handle, srcBuffer, dstBuffer, regions)
    }

}

/**
 * Builds a zeroed VkRect2D array on the stack with one entry per rect: offset is min and extent is
 * max minus min, so min (10, 20) and max (110, 70) give offset (10, 20) and extent 100 by 50. An
 * empty list yields a zero-length array.
 */
internal fun List<IntRect>.toVkRects(stack: MemoryStack): VkRect2D.Buffer =
    VkRect2D.calloc(size, stack).also { buffer ->
        val initializer = BufferInitializer(buffer)
        forEachIndexed { index, rect ->
            initializer.at(index) {
                offset(
                    VkOffset2D
                        .calloc(stack)
                        .set(rect.min.x, rect.min.y)
                )
                extent(
                    VkExtent2D
                        .calloc(stack)
                        .set(rect.max.x - rect.min.x, rect.max.y - rect.min.y)
                )
            }
        }
    }
