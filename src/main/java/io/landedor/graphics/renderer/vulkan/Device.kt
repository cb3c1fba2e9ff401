/*
 * Wraps a Vulkan logical device through LWJGL and creates, allocates, updates or destroys objects
 * that belong to it. Each creation call allocates a temporary native buffer from the arena to
 * receive the new handle and passes the result code through check before reading it. The method
 * then returns either the raw handle or a wrapper such as Pipeline, Fence, Queue or CommandPool
 * that keeps the device handle. The only mutable state is the most recently created swapchain.
 * destroy releases the device itself, so every object created from it should be destroyed first.
 */
package io.landedor.graphics.renderer.vulkan

import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.pipelines.Pipeline
import io.landedor.graphics.renderer.pipelines.PipelineCache
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.swapchain.SwapchainConfiguration
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkCopyDescriptorSet
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo
import org.lwjgl.vulkan.VkImageViewCreateInfo
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkSamplerCreateInfo
import org.lwjgl.vulkan.VkSemaphoreCreateInfo
import org.lwjgl.vulkan.VkWriteDescriptorSet

class Device(
    val arena: Arena,
    val handle: VkDevice,
    val memoryProperties: VkPhysicalDeviceMemoryProperties,
    private val engineExtensions: List<VulkanGraphicsExtension>
) : Arena by arena {

    /**
     * This is null until the first createSwapchain call. After that it holds the latest swapchain,
     * which is passed to the next one.
     */
    private var oldSwapchain: Swapchain? = null

    fun createGraphicsPipelines(
        pipelineCache: PipelineCache,
        graphicsPipelineCreateInfo: VkGraphicsPipelineCreateInfo.Buffer
    ): List<Pipeline> = arena {
        // The buffer has one handle slot per create info left in the buffer, so three remaining
        // create infos yield three pipelines.
        val pipelineBuffer = mallocLong(graphicsPipelineCreateInfo.remaining())
        val errorCode = VK10.vkCreateGraphicsPipelines(
            handle, pipelineCache.vulkanPipelineCache, graphicsPipelineCreateInfo, null, pipelineBuffer
        )
        // The result code goes through check before any handle is read out of the buffer.
        check(errorCode)

        (0 until graphicsPipelineCreateInfo.remaining()).map {
            // Pairs the handle at index it with the layout of the create info at the same index.
            Pipeline(handle, pipelineBuffer.get(it), graphicsPipelineCreateInfo.get(it).layout())
        }
    }

    fun updateDescriptorSets(
        writeDescriptorSets: VkWriteDescriptorSet.Buffer,
        copyDescriptorSets: VkCopyDescriptorSet.Buffer? = null,
    ) {
        // Passing null for the copy buffer applies only the writes.
        VK13.vkUpdateDescriptorSets(
            handle,
            writeDescriptorSets,
            copyDescriptorSets,
        )
    }

    fun waitIdle() {
        // Blocks until every queue of this device has finished its submitted work, for example
        // before destroying objects it may still use.
        check(VK13.vkDeviceWaitIdle(handle))
    }

    fun destroy() {
        // The memory properties struct is freed here, so reading memoryProperties after destroy is
        // invalid.
        memoryProperties.free()
        VK13.vkDestroyDevice(handle, null)
    }

    fun createSampler(
        createInfo: VkSamplerCreateInfo,
    ): Long = arena {
        val samplerBuffer = mallocLong(1)
        check(VK13.vkCreateSampler(handle, createInfo, null, samplerBuffer))
        // Returns the raw sampler handle, so destroying the sampler is left to the caller.
        samplerBuffer.get(0)
    }

    fun createPipelineCache(
        pipelineCacheCI: VkPipelineCacheCreateInfo
    ) = arena {
        val pipelineCacheBuffer = mallocLong(1)
        check(
            VK13.vkCreatePipelineCache(
                handle,
                pipelineCacheCI,
                null,
                pipelineCacheBuffer
            )
        )
        // The inferred return type is the raw pipeline cache handle as a Long.
        pipelineCacheBuffer[0]
    }

    fun createImageView(imageViewCreateInfo: VkImageViewCreateInfo): Long = arena {
        val viewBuffer = mallocLong(1)
        check(VK13.vkCreateImageView(handle, imageViewCreateInfo, null, viewBuffer))
        viewBuffer.get(0)
    }

    fun destroyImageView(view: Long) {
        VK13.vkDestroyImageView(handle, view, null)
    }

    fun createSemaphore(semaphoreCreateInfo: VkSemaphoreCreateInfo) = arena {
        val semaphoreBuffer = mallocLong(1)
        check(VK13.vkCreateSemaphore(handle, semaphoreCreateInfo, null, semaphoreBuffer))
        semaphoreBuffer.get(0)
    }

    fun createSwapchain(surface: Long, configuration: SwapchainConfiguration): Swapchain =
        arena {
            Swapchain(
                this,
                handle,
                surface,
                configuration,
                oldSwapchain,
                engineExtensions
            ).also {
                // Kept so the next swapchain can be created as its replacement.
                oldSwapchain = it
            }
        }

    fun createFence(createInfo: VkFenceCreateInfo): Fence = arena {
        val fenceBuffer = mallocLong(1)
        check(VK13.vkCreateFence(handle, createInfo, null, fenceBuffer))
        // The fence keeps the device handle so that it can make later calls on that device.
        Fence(fenceBuffer.get(0), handle)
    }

    fun getQueue(queueFamily: Int, queueIndex: Int): Queue = arena {
        // A pointer-sized buffer is used because VkQueue is a dispatchable handle that LWJGL wraps
        // together with its device.
        val queueBuffer = mallocPointer(1)
        VK13.vkGetDeviceQueue(handle, queueFamily, queueIndex, queueBuffer)
        Queue(arena, VkQueue(queueBuffer.get(0), handle))
    }

    fun createCommandPool(createInfo: VkCommandPoolCreateInfo): CommandPool = arena {
        val commandPoolBuffer = mallocLong(1)
        check(VK13.vkCreateCommandPool(handle, createInfo, null, commandPoolBuffer))
        CommandPool(arena, handle, commandPoolBuffer.get(0))
    }

    fun allocateDescriptorSets(
        descriptorSetAllocateInfo: VkDescriptorSetAllocateInfo
    ): LongArray = arena {
        // The array is sized by the number of set layouts, so two layouts give two descriptor set
        // handles.
        LongArray(descriptorSetAllocateInfo.pSetLayouts().remaining())
            .also {
                check(
                    VK13.vkAllocateDescriptorSets(
                        handle,
                        descriptorSetAllocateInfo,
                        it
                    )
                )
            }
    }

}
