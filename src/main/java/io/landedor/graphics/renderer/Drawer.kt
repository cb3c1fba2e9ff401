/*
 * Records and submits one frame of Vulkan rendering, then presents it to the swapchain. Each draw
 * records the render pass into a single reusable primary command buffer. It then makes two submits
 * chained by semaphores: the first extension's work goes from ready to raytraceReady, and the
 * recorded buffer from raytraceReady to completed. The present waits on completed. The queue is
 * waited idle before every present, so the command buffer is no longer in use when the next frame
 * records it again. Each frame's completion semaphore is kept until the following frame, and
 * destroy releases it along with the command buffer.
 */
package io.landedor.graphics.renderer

import io.landedor.core.math.Int2
import io.landedor.core.math.IntRect
import io.landedor.graphics.VulkanGraphicsDiagnostics
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.Window
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.pipelines.VertexFormat
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.queues.QueueSubmitResult
import io.landedor.graphics.renderer.specialized.beginRenderPass
import io.landedor.graphics.renderer.specialized.begin
import io.landedor.graphics.renderer.specialized.bindGraphicsPipeline
import io.landedor.graphics.renderer.specialized.bindIndexBuffer
import io.landedor.graphics.renderer.specialized.createSemaphore
import io.landedor.graphics.renderer.specialized.drawIndexed
import io.landedor.graphics.renderer.specialized.pushConstants
import io.landedor.graphics.renderer.specialized.setDrawBeginMemoryBarrier
import io.landedor.graphics.renderer.specialized.setDrawEndMemoryBarrier
import io.landedor.graphics.renderer.specialized.setScissor
import io.landedor.graphics.renderer.specialized.setViewport
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.CommandPool
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Semaphore
import io.landedor.graphics.resources.ImageResources

import java.nio.LongBuffer

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo

class Drawer(
    stack: MemoryStack,
    private val device: Device,
    private val queue: Queue,
    private val swapchain: Swapchain,
    private val commandPool: CommandPool,
    private val renderPass: RenderPass,
    private val imageResources: ImageResources,
    private val window: Window,
    private val geometry: GeometryBatcher,
    private val diagnostics: VulkanGraphicsDiagnostics,
    private val extensions: List<VulkanGraphicsExtension>,
) {

    /**
     * One primary buffer, allocated once and recorded again every frame by fillCommandBuffer.
     */
    private val commandBuffer: CommandBuffer

    /**
     * Holds the semaphore the last present waited on. It is destroyed only after the next waitIdle
     * and then replaced by that frame's completed semaphore.
     */
    private var previousWaiter: Semaphore

    init {
        commandBuffer = commandPool.createCommandBuffer(
            VkCommandBufferAllocateInfo.malloc(stack)
                .`sType$Default`()
                .pNext(NULL)
                .level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                .commandBufferCount(1)
        )
        previousWaiter = device.createSemaphore()
    }

    fun draw(
        stack: MemoryStack,
        ready: Semaphore,
        drawCalls: List<DrawCall>
    ): QueueSubmitResult {
        // Signalled by the second submit and waited on by the present. Ownership then passes to
        // previousWaiter.
        val completed = device.createSemaphore()
        // Signalled when the first submit finishes, and destroyed once the frame has been waited
        // for.
        val raytraceReady = device.createSemaphore()

        // Fill draws
        fillCommandBuffer(
                stack,
                commandBuffer,
                drawCalls
            )
                // Complex draws
            .let {
                // extensions.first() throws if the list is empty. This submit waits on ready and
                // signals raytraceReady, so the recorded draws below cannot start before the
                // extension's work ends.
                queue.submitDraw(
                    stack,
                    extensions.first().render(swapchain.tempCurrentBuffer),
                    ready,
                    raytraceReady
                )
                // Here it is the command buffer that fillCommandBuffer just recorded.
                queue.submitDraw(stack, it, raytraceReady, completed)
            }

        // Present frame
        return presentAndWait(stack, completed).also { raytraceReady.destroy() }
    }

    fun destroy() {
        commandPool.freeCommandBuffer(commandBuffer)
        previousWaiter.destroy()
    }

    /**
     * Waiting idle first means every submit of this frame has finished. After that, draw can
     * destroy raytraceReady and the old previousWaiter can be released. The present result is
     * passed back unchecked.
     */
    private fun presentAndWait(stack: MemoryStack, waitFor: Semaphore): QueueSubmitResult {
        // Present
        queue.waitIdle()
        previousWaiter.destroy()
        previousWaiter = waitFor
        return queue.present(stack, listOf(waitFor), swapchain)
    }

    private fun fillCommandBuffer(
        stack: MemoryStack,
        commands: CommandBuffer,
        drawCalls: List<DrawCall>
    ): CommandBuffer {
        // The begin barrier must come before the render pass. Viewport and scissor are then set
        // inside the pass to cover the whole window in pixels.
        commands.begin(stack)
        commands.setDrawBeginMemoryBarrier(swapchain)
        commands.beginRenderPass(stack, 1f, renderPass, swapchain, window.pixelSize)
        commands.setViewport(stack, window.pixelSize)
        commands
            .setScissor(stack, IntRect(Int2.ZERO, window.pixelSize))
        // One descriptor set, taken from imageResources, is bound for every draw call.
        val descriptorSets = stack.longs(imageResources.descriptorSet)

        // writeBuffer returns null when no geometry was pushed. The render pass is still begun and
        // ended, giving a pass with no draws.
        geometry
            .writeBuffer(stack)
            ?.let {
                fillDrawCommands(commands, stack, it, drawCalls, descriptorSets)
            }

        // The pass and the buffer are ended even when nothing was drawn, so every begin is paired
        // with an end.
        commands.endRenderPass()
        commands.setDrawEndMemoryBarrier(swapchain)
        commands.end()
        return commands
    }

    private fun fillDrawCommands(
        buffer: CommandBuffer,
        stack: MemoryStack,
        bufferWithOffsets: Triple<Buffer, Long, Long>,
        drawCalls: List<DrawCall>,
        descriptorSets: LongBuffer,
    ) {
        // Vertices and indices share one buffer. vOffset is 0 and iOffset is the aligned start of
        // the indices.
        val (vBuffer, vOffset, iOffset) = bufferWithOffsets
        buffer.bindVertexBuffer(stack, VertexFormat.VERTEX_BUFFER_BIND_ID, vBuffer, vOffset)
        buffer.bindIndexBuffer(vBuffer, iOffset)

        // Counting restarts each frame, so diagnostics holds per-frame totals. One draw is counted
        // per surface, not per draw call.
        diagnostics.reset()
        drawCalls.forEach { drawCall ->
            buffer.bindGraphicsPipeline(drawCall.pipeline)
            buffer.pushConstants(
                stack,
                drawCall.pipelineLayout,
                STAGE_FLAGS,
                0,
                drawCall.parametersLayout
            )
            // Bound after the pipeline, using the draw call's own layout, at set index 0.
            buffer.bindDescriptorSets(BIND_POINT, drawCall.pipelineLayout, 0, descriptorSets)
            drawCall.surfaces.forEach {
                // Each surface replaces the full-window scissor set earlier with its own
                // rectangle.
                buffer.setScissor(stack, it.scissor)
                buffer.drawIndexed(it.count, it.firstIndex, it.firstVertex)
                diagnostics.addDrawCalls(1)
            }
        }
    }

    companion object {
        /**
         * Push constants are visible to both the vertex and fragment stages.
         */
        const val STAGE_FLAGS = VK10.VK_SHADER_STAGE_FRAGMENT_BIT or VK10.VK_SHADER_STAGE_VERTEX_BIT
        const val BIND_POINT = VK10.VK_PIPELINE_BIND_POINT_GRAPHICS
    }
}
