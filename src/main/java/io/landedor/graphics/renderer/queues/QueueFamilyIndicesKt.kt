@file:JvmName("QueueFamilyIndicesKt")

package io.landedor.graphics.renderer.queues

import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.mainQueueRequirements
import io.landedor.graphics.memory.Arena
import org.lwjgl.vulkan.VK10.VK_QUEUE_COMPUTE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_TRANSFER_BIT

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
