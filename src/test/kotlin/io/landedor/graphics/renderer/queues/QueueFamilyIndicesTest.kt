/*
 * Checks how createQueueIndices spreads the graphics, compute and transfer roles over the queue
 * families a device reports, and how many queue create infos the device then gets. Each test runs
 * inside stack, whose receiver supplies the memory for deviceQueueCreateInfo.
 */
package io.landedor.graphics.renderer.queues

import io.landedor.graphics.memory.bottomArena
import io.landedor.graphics.memory.stack
import org.junit.jupiter.api.Test
import org.lwjgl.vulkan.VK10.VK_QUEUE_COMPUTE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_GRAPHICS_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_TRANSFER_BIT
import kotlin.test.assertEquals

class QueueFamilyIndicesTest {

    /**
     * Flags of a family that supports every role.
     */
    private val all = VK_QUEUE_GRAPHICS_BIT or VK_QUEUE_COMPUTE_BIT or VK_QUEUE_TRANSFER_BIT

    @Test
    fun aSingleFamilyServesEveryQueueAndTheDeviceAsksForItOnce() = stack {
        val indices = createQueueIndices(bottomArena(), listOf(QueueFamilySupport(all, 1, true, 0)), listOf())

        assertEquals(listOf(0, 0, 0), listOf(indices.graphicsMain, indices.computeSide, indices.transferSides).map { it.index })
        // Three roles on one family give one create info, not three.
        assertEquals(1, indices.deviceQueueCreateInfo(this).remaining())
    }

    @Test
    fun transferTakesAnotherFamilyWhenThereIsOne() = stack {
        // Family 0 has no transfer flag and family 1 has only that flag.
        val families = listOf(
            QueueFamilySupport(VK_QUEUE_GRAPHICS_BIT or VK_QUEUE_COMPUTE_BIT, 1, true, 0),
            QueueFamilySupport(VK_QUEUE_TRANSFER_BIT, 2, false, 1)
        )
        val indices = createQueueIndices(bottomArena(), families, listOf())

        assertEquals(1, indices.transferSides.index)
        // Graphics and compute stay on family 0 while transfer moves to family 1, giving one
        // create info per family in family order.
        assertEquals(listOf(0, 1), indices.deviceQueueCreateInfo(this).map { it.queueFamilyIndex() })
    }
}
