package io.landedor.graphics.renderer.queues

import io.landedor.graphics.renderer.vulkan.Semaphore
import java.nio.LongBuffer
import org.lwjgl.system.MemoryStack

/**
 * Absolute puts leave the position at zero, so the buffer is passed on without a flip.
 */
private fun bufferOf(stack: MemoryStack, semaphore: Semaphore): LongBuffer =
    stack.mallocLong(1).also { it.put(0, semaphore.vulkanSemaphore) }

/**
 * An empty list yields a zero-length buffer.
 */
private fun bufferOf(stack: MemoryStack, semaphores: List<Semaphore>): LongBuffer =
    stack.mallocLong(semaphores.size).also { buffer -> fillBuffer(buffer, semaphores) }

private fun fillBuffer(buffer: LongBuffer, semaphores: List<Semaphore>) {
    semaphores.forEachIndexed { index, semaphore ->
        buffer.put(index, semaphore.vulkanSemaphore)
    }
}
