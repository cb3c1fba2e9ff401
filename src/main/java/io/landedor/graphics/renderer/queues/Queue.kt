/*
 * Wraps one Vulkan queue and builds its submit and present structures on a caller-supplied
 * MemoryStack, so each structure and the semaphore and stage buffers it points to stay valid only
 * while that stack frame is live. Setup submits carry just the command buffer. Draw submits wait
 * on one semaphore at a stage picked by the render mode and signal another. Present waits on a
 * list of semaphores and maps the result code to QueueSubmitResult.
 */
package io.landedor.graphics.renderer.queues

import io.landedor.graphics.RenderMode
import io.landedor.graphics.getRenderMode
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.support.fail
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.Fence
import io.landedor.graphics.renderer.vulkan.Semaphore
import java.nio.IntBuffer
import java.nio.LongBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR
import org.lwjgl.vulkan.KHRSwapchain
import org.lwjgl.vulkan.KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR
import org.lwjgl.vulkan.KHRSwapchain.VK_SUBOPTIMAL_KHR
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkPresentInfoKHR
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkSubmitInfo

/**
 * A Queue for the device can run CommandBuffers
 * via the scheme determined in the Queue Submit Info -> [VkSubmitInfo]
 */
class Queue(arena : Arena, private val vulkanQueue: VkQueue) : Arena by arena {

    /**
     * calloc zeroes every other field, so a setup submit has no wait or signal semaphores, and
     * submitSetup passes no fence.
     */
    private fun setupSubmitInfo(stack: MemoryStack, cb: CommandBuffer): VkSubmitInfo =
        VkSubmitInfo.calloc(stack)
            .`sType$Default`()
            .pCommandBuffers(cb.getPointer(stack))

    private fun presentInfo(stack: MemoryStack, toWait: List<Semaphore>, swapchain: Swapchain) : VkPresentInfoKHR
    {
        // The wait semaphore buffer is sized from toWait, so an empty list yields a present that
        // waits on nothing; Swapchain.setupPresent completes the struct before it is returned.
        val present = VkPresentInfoKHR
            .calloc(stack)
            .`sType$Default`()
            .pNext(NULL)
            .pWaitSemaphores(bufferOf(stack,toWait))
            .swapchainCount(1)
        return swapchain.setupPresent(stack, present)
    }

    private fun drawDstStageMask(stack: MemoryStack) : IntBuffer
    {
        // One entry because the draw submit waits on exactly one semaphore, and Vulkan reads one
        // stage mask per wait semaphore.
        val stageMask = stack.mallocInt(1)

        // Ray tracing output is waited for at the ray tracing shader stage; regular graphics waits
        // only before colour attachment output.
        val stage =
        when(getRenderMode())
        {
            RenderMode.RegularGraphics -> VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
            RenderMode.Raytracing -> VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR
        }

        stageMask.put(0,stage)

        return stageMask
    }

    /**
     * malloc leaves memory uninitialised, so every field read here is set explicitly;
     * waitSemaphoreCount is set by hand to 1 to match the one-entry semaphore and stage mask
     * buffers.
     */
    private fun drawSubmitInfo(stack: MemoryStack, commandBuffer: CommandBuffer, toWait: Semaphore, toSignal: Semaphore) : VkSubmitInfo =
        VkSubmitInfo.malloc(stack)
            .`sType$Default`()
            .pNext(NULL)
            .pCommandBuffers(commandBuffer.getPointer(stack))
            .pWaitDstStageMask(drawDstStageMask(stack))
            .waitSemaphoreCount(1)
            .pWaitSemaphores(bufferOf(stack,toWait))
            .pSignalSemaphores(bufferOf(stack,toSignal))


    /** Submits the work held in this [CommandBuffer] to this [Queue] */
    fun submit(submitInfo: VkSubmitInfo, fence: Fence? = null) =
        check(VK13.vkQueueSubmit(
            vulkanQueue,
            submitInfo,
            fence?.handle ?: 0L
        ))

    fun submitSetup(stack: MemoryStack, commandBuffer: CommandBuffer) =
        submit(setupSubmitInfo(stack,commandBuffer))

    /**
     * No fence is passed, so completion can only be observed through toSignal or waitIdle.
     */
    fun submitDraw(stack: MemoryStack, commandBuffer: CommandBuffer, toWait: Semaphore, toSignal: Semaphore) {
        submit(drawSubmitInfo(stack,commandBuffer,toWait,toSignal))
    }

    /**
     * Allows the rendered image held by [swapchain], to prepare to be
     * presented to the caller's Screen.
     */
    fun present(stack: MemoryStack, toWait: List<Semaphore>, swapchain: Swapchain) : QueueSubmitResult =
        when (val result = presentInfo(stack,toWait,swapchain).let(::present))
        {
            // Any code other than these three, such as a lost device, goes to fail instead of
            // returning a result.
            VK_ERROR_OUT_OF_DATE_KHR -> QueueSubmitResult.OutOfDate
            VK_SUCCESS -> QueueSubmitResult.Ok
            VK_SUBOPTIMAL_KHR -> QueueSubmitResult.Suboptimal
            else -> fail(result)
        }

    /**
     * Wait for all tasks on this [Queue] to be completed
     */
    fun waitIdle() =
        check(VK13.vkQueueWaitIdle(vulkanQueue))

    /** Submits a Present operation to this [Queue]. */
    private fun present(present: VkPresentInfoKHR) =
        KHRSwapchain.vkQueuePresentKHR(vulkanQueue, present)
}

/**
 * The absolute put leaves the position at 0, so the buffer keeps one remaining element for the
 * struct setter to read.
 */
private fun bufferOf(stack: MemoryStack, semaphore: Semaphore): LongBuffer =
    stack.mallocLong(1).also { it.put(0, semaphore.vulkanSemaphore) }

private fun bufferOf(stack: MemoryStack, semaphores: List<Semaphore>): LongBuffer =
    stack.mallocLong(semaphores.size).also { buffer -> fillBuffer(buffer, semaphores) }

private fun fillBuffer(buffer: LongBuffer, semaphores: List<Semaphore>) {
    // Indexed puts also keep the position at 0, so all entries count as remaining.
    semaphores.forEachIndexed { index, semaphore ->
        buffer.put(index, semaphore.vulkanSemaphore)
    }
}
