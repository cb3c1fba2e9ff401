/*
 * Copies host bytes into GPU buffers through a host-writable staging buffer and a one-shot command
 * buffer submitted to a transfer-family queue. Each submission gets its own fence. The cleanup,
 * which frees the command buffer and destroys the staging buffer, is stored against that fence and
 * only runs when the caller polls checkFences and the fence has signalled. Queues are taken from
 * the head of a list and put back at its tail, so they are used in turn. destroy waits for pending
 * fences and runs their cleanups before destroying the command pool.
 */
package io.landedor.graphics.resources

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.alloc
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.CommandPool
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Fence
import io.landedor.graphics.renderer.vulkan.vma.GpuBuffer
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator

import java.nio.ByteBuffer
import java.util.LinkedList

import org.lwjgl.system.MemoryUtil
import org.lwjgl.util.vma.Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT
import org.lwjgl.util.vma.Vma.VMA_MEMORY_USAGE_AUTO
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT
import org.lwjgl.vulkan.VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY
import org.lwjgl.vulkan.VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT
import org.lwjgl.vulkan.VK10.VK_COMMAND_POOL_CREATE_TRANSIENT_BIT
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VkBufferCopy
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkSubmitInfo

class TransferQueue(
    arena: Arena,

    private val device: Device,

    private val allocator: VmaAllocator,

    queueFamilyIndices: QueueFamilyIndices
) : Arena by arena {

    /**
     * Rotated by submitCommandBuffer: the head queue is removed, used and appended again, so with
     * two queues submissions alternate between them.
     */
    private val allQueues: java.util.Queue<Queue> = LinkedList()

    private val commandPool: CommandPool

    /** The mapping of transfer reception fences to the actions to execute after transfer. */
    private val waitingFenceActions = mutableMapOf<Fence, () -> Unit>()

    init {
        val queueFamilyIndex = queueFamilyIndices.transferSides.index
        val queueCount = queueFamilyIndices.transferSides.count

        commandPool = createCommandPool(device, queueFamilyIndex)
        // Fetches queue indices 0 to count-1 of the transfer family; with a count of 2 that is
        // queue 0, then queue 1.
        allQueues.addAll(generateSequence(0) { it + 1 }.take(queueCount).map { device.getQueue(queueFamilyIndex, it) })
    }

    fun upload(
        source: ByteBuffer,
        destination: GpuBuffer
    ): (() -> Unit)? = arena {
        // Only the bytes from position to limit are sent, and memAddress points at the position,
        // so position 8 and limit 24 copy 16 bytes.
        val sourceSize = source.remaining().toLong()
        val staging = createStagingBuffer(sourceSize)

        staging.map { address ->
            MemoryUtil.memCopy(MemoryUtil.memAddress(source), address, sourceSize)
        }

        val commandBuffer = createCommandBuffer()

        // calloc zeroes both offsets, so the bytes land at the start of the destination buffer.
        val regions = alloc(VkBufferCopy::calloc, 1) {
            at(0) {
                size(sourceSize)
            }
        }
        commandBuffer.copyBuffer(
            staging.buffer,
            destination.buffer,
            regions
        )

        // Freeing is deferred to checkFences because the GPU may still be reading the staging and
        // command buffers after submit returns.
        commandBuffer.submitCommandBuffer {
            commandPool.freeCommandBuffer(commandBuffer)
            staging.destroy()
        }
    }

    /**
     * Checks for fence status and run the callback if the upload is complete.
     *
     * If actions were run, they are removed from the waiting actions.
     */
    fun checkFences() {
        // Loops over a copied array so entries can be removed from the map during the loop; fences
        // that have not signalled stay for a later call.
        for ((fence, action) in waitingFenceActions.entries.toTypedArray()) {
            if (fence.status == VK_SUCCESS) {
                waitingFenceActions.remove(fence)
                fence.destroy()
                action.invoke()
            }
        }
    }

    fun destroy() {
        // Uploads still under way are waited for, so their fences, staging and command buffers are
        // released before the pool.
        waitingFenceActions.keys.forEach { it.waitFor(Long.MAX_VALUE) }
        // Every remaining fence has been waited on, so this pass runs and removes each pending
        // cleanup.
        checkFences()
        commandPool.destroy()
    }

    private fun createCommandPool(device: Device, queueFamilyIndex: Int) = arena {
        alloc(VkCommandPoolCreateInfo::calloc) {
            this.`sType$Default`()
            // The transient flag matches the short-lived command buffers made for each upload.
            this.flags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT)
            this.queueFamilyIndex(queueFamilyIndex)
        }.let {
            device.createCommandPool(it)
        }
    }

    private fun createStagingBuffer(size: Long) = arena {
        val intermediate = alloc(VkBufferCreateInfo::calloc) {
            this.`sType$Default`()
            this.size(size)
            this.usage(VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
        }
        val allocationCreateInfo = alloc(VmaAllocationCreateInfo::calloc) {
            usage(VMA_MEMORY_USAGE_AUTO)
            // Sequential host writes let staging.map copy through a CPU pointer, and with AUTO
            // usage VMA picks suitable memory.
            flags(VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT)
        }
        allocator.createBuffer(intermediate, allocationCreateInfo)
    }

    private fun createCommandBuffer() = arena {
        val createInfo = alloc(VkCommandBufferAllocateInfo::calloc) {
            `sType$Default`()
            level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
            commandBufferCount(1)
        }
        val commandBuffer = commandPool.createCommandBuffer(createInfo)

        alloc(VkCommandBufferBeginInfo::calloc) {
            this.`sType$Default`()
            // One-time submit matches each buffer being submitted once and then freed.
            this.flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)
        }.let {
            commandBuffer.begin(it)
        }

        commandBuffer
    }

    private fun CommandBuffer.submitCommandBuffer(
        afterComplete: (() -> Unit)? = null
    ) = arena {
        // Recording has to end before the buffer can be submitted.
        this@submitCommandBuffer.end()
        val fenceCreateInfo = alloc(VkFenceCreateInfo::calloc).`sType$Default`()
        val fence = device.createFence(fenceCreateInfo)
        // remove throws NoSuchElementException if the list is empty, for example when the transfer
        // family reported zero queues.
        allQueues.remove().let { queue ->
            alloc(VkSubmitInfo::calloc) {
                `sType$Default`()
                pCommandBuffers(pointers(this@submitCommandBuffer.handle))
            }.let {
                queue.submit(it, fence)
            }
            allQueues.add(queue)
        }
        // The fence is only recorded, and later checked, when there is an action to run.
        afterComplete?.let {
            waitingFenceActions[fence] = it
        }
        afterComplete
    }
}
