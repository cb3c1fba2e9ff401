package io.landedor.graphics.renderer.queues

import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.mainQueueRequirements
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10.VK_QUEUE_COMPUTE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_TRANSFER_BIT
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
            val initializer = buffer
                .let(::BufferInitializer)
            initializer.at(0) {
                `sType$Default`()
                pNext(NULL)
                flags(0)
                queueFamilyIndex(graphicsMain.index)
                // Transfer falling back to this family rotates over all of its queues.
                pQueuePriorities(stack.floats(*FloatArray(if (transferSides == graphicsMain) transferSides.count else 1)))
            }
            if (transferSides != graphicsMain) initializer.at(1) {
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

fun createQueueIndices(
    arena: Arena,
    queueSupports: List<QueueFamilySupport>,
    engineExtensions: List<VulkanGraphicsExtension>
) : QueueFamilyIndices
{
    // Order matters. Compute avoids the graphics family, and transfer avoids both.
    val graphicsMain = fetchMainGraphicsQueue(queueSupports,engineExtensions)
    val computeSide = fetchSideComputeQueue(queueSupports,graphicsMain)
    val transferSide = fetchTransferSideQueues(queueSupports,graphicsMain,computeSide)

    println("Queue Families Chosen:")
    println("Main Graphics: ${graphicsMain.index}")
    println("Side Compute: ${computeSide.index}")
    println("Transfer Side: ${transferSide.index}")
    println()

    return QueueFamilyIndices(
        arena = arena,
        graphicsMain = graphicsMain,
        computeSide = computeSide,
        transferSides = transferSide
    )
}

/**
 * The first family in list order that can present and meets every requirement wins. Otherwise an
 * Error is thrown.
 */
private fun fetchMainGraphicsQueue(queueSupports: List<QueueFamilySupport>, engineExtensions: List<VulkanGraphicsExtension>) : QueueFamilySupport
{
    val reqs = mainQueueRequirements(engineExtensions,1)
    val presentQueues = queueSupports
        .filter { q -> q.present }

    return presentQueues
        .firstOrNull { q -> q.supports(reqs)}
        ?: throw Error("Could not find a main graphics queue, requirements: ${showFlags(reqs)}.")
}

/**
 * Falls back to the main graphics family when no other family supports compute.
 */
private fun fetchSideComputeQueue(queueSupport: List<QueueFamilySupport>, mainGraphicsQueue: QueueFamilySupport) : QueueFamilySupport
{
    return queueSupport
        .filter { q -> q != mainGraphicsQueue }
        .firstOrNull { q -> q.supports(VK_QUEUE_COMPUTE_BIT) }
        ?: mainGraphicsQueue
}

private fun fetchTransferSideQueues(
    queueSupports: List<QueueFamilySupport>,
    mainGraphicsQueue: QueueFamilySupport, sideComputeQueue: QueueFamilySupport
) : QueueFamilySupport
{
    // Picks the family with the most queues. Falls back to the main graphics family when no other
    // family supports transfer.
    return queueSupports
            .filter { x -> x.supports(VK_QUEUE_TRANSFER_BIT) }
            .filter { x -> x != mainGraphicsQueue }
            .filter { x -> x != sideComputeQueue }
            .maxByOrNull { x -> x.count }
            ?: mainGraphicsQueue
}
