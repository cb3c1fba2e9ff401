package io.landedor.graphics.renderer.queues

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo

class QueueFamilyIndices(
    arena : Arena,
    val graphicsMain : QueueFamilySupport,
    val computeSide : QueueFamilySupport,
    val transferSides : QueueFamilySupport
) : Arena by arena {

    /**
     * One entry for the graphics family and one for the transfer family, or a single entry when
     * transfer falls back to the graphics family. The compute family gets no entry. The priority
     * arrays live on the caller's stack, so the result is valid only while that frame is live.
     */
    fun deviceQueueCreateInfo(stack: MemoryStack) : VkDeviceQueueCreateInfo.Buffer {
        return keep {
            val buffer = VkDeviceQueueCreateInfo.calloc(if (transferSides == graphicsMain) 1 else 2, this)
            val dcis = buffer
                .let(::BufferInitializer)
            dcis.at(0) {
                `sType$Default`()
                pNext(NULL)
                flags(0)
                queueFamilyIndex(graphicsMain.index)
                // Transfer falling back to this family rotates over all of its queues.
                pQueuePriorities(stack.floats(*FloatArray(if (transferSides == graphicsMain) transferSides.count else 1)))
            }
            if (transferSides != graphicsMain) dcis.at(1) {
                `sType$Default`()
                pNext(NULL)
                flags(0)
                queueFamilyIndex(transferSides.index)
                // One priority per queue sets how many queues are created: a count of 3 gives
                // three queues, all at 0.0.
                val array = (0 until transferSides.count).map{ 0.0f }.toFloatArray()
                pQueuePriorities(stack.floats(*array))
            }
            buffer
        }
    }
}
