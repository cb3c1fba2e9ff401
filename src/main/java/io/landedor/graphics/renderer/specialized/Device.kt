/*
 * Extension functions on Device that fill Vulkan create-info structs and turn them into wrapped
 * handles for command pools, pipelines, images, device memory, buffers, render passes, samplers,
 * pipeline layouts, shaders, pipeline caches, descriptor objects and semaphores. Struct memory
 * comes either from a caller's MemoryStack or from arena and keep blocks. The private helpers at
 * the end supply fixed settings for samplers, pipeline caches and semaphores, and choose a memory
 * type index for allocateMemory.
 */
package io.landedor.graphics.renderer.specialized

import io.landedor.core.math.Int2
import io.landedor.graphics.memory.alloc
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.descriptors.DescriptorPool
import io.landedor.graphics.renderer.descriptors.DescriptorSetLayout
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.graphics.VulkanImage
import io.landedor.graphics.renderer.memory.Memory
import io.landedor.graphics.renderer.pipelines.Pipeline
import io.landedor.graphics.renderer.pipelines.PipelineCache
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.pipelines.Shader
import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.vulkan.CommandPool
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Semaphore

import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkAttachmentDescription
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo
import org.lwjgl.vulkan.VkImageCreateInfo
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo
import org.lwjgl.vulkan.VkSamplerCreateInfo
import org.lwjgl.vulkan.VkSemaphoreCreateInfo
import org.lwjgl.vulkan.VkSubpassDescription

/**
 * The reset flag lets each command buffer from this pool be reset on its own, and tying the pool
 * to the graphicsMain family means its buffers may only be submitted to queues of that family.
 */
fun Device.createGraphicsCommandPool(queueIndices: QueueFamilyIndices): CommandPool =
    arena {
        val commandPoolCreateInfo = alloc(VkCommandPoolCreateInfo::calloc) {
            `sType$Default`()
            pNext(0L)
            flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
            queueFamilyIndex(queueIndices.graphicsMain.index)
        }
        createCommandPool(commandPoolCreateInfo)
    }

/**
 * Only the first pipeline created is returned, and first() throws if the collection is empty.
 */
fun Device.createSingleGraphicsPipeline(pipelineCache: PipelineCache, graphicsPipelineCreateInfo: VkGraphicsPipelineCreateInfo.Buffer): Pipeline =
    createGraphicsPipelines(pipelineCache, graphicsPipelineCreateInfo).first()

/**
 * No initialLayout is set, so calloc leaves it at zero, which is VK_IMAGE_LAYOUT_UNDEFINED, and
 * the depth contents start undefined.
 */
fun Device.createDepthImage(stack: MemoryStack, format: Int, size: Int2): VulkanImage {
    val imageCreateInfo = stack.alloc(VkImageCreateInfo::calloc) {
        `sType$Default`()
        pNext(0L)
        imageType(VK_IMAGE_TYPE_2D)
        format(format)
        extent {
            it.width(size.x)
            it.height(size.y)
            it.depth(1)
        }
        mipLevels(1)
        arrayLayers(1)
        // A single sample, so the image is not multisampled.
        samples(VK_SAMPLE_COUNT_1_BIT)
        tiling(VK_IMAGE_TILING_OPTIMAL)
        usage(VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT)
    }
    return VulkanImage(stack, handle, imageCreateInfo)
}

/**
 * The format is always R8G8B8A8_UNORM whatever the caller needs, and PREINITIALIZED keeps
 * host-written texels through the first layout transition, which matters when tiling is linear and
 * data is written before use.
 */
fun Device.createImage(stack: MemoryStack, width: Int, height: Int, tiling: Int, usage: Int): VulkanImage {
    val imageCreateInfo = stack.alloc(VkImageCreateInfo::calloc) {
        `sType$Default`()
        pNext(0L)
        imageType(VK_IMAGE_TYPE_2D)
        format(VK_FORMAT_R8G8B8A8_UNORM)
        extent {
            it.width(width)
            it.height(height)
            it.depth(1)
        }
        mipLevels(1)
        arrayLayers(1)
        samples(VK_SAMPLE_COUNT_1_BIT)
        tiling(tiling)
        usage(usage)
        flags(0)
        initialLayout(VK_IMAGE_LAYOUT_PREINITIALIZED)
    }
    return VulkanImage(stack, handle, imageCreateInfo)
}

fun Device.allocateMemory(stack: MemoryStack, properties: Int, size: Long, memoryType: Int): Memory {
    // memoryType is a bitmask of allowed types, not an index: for 0b0110, bit 0 is clear, so index
    // 0 is skipped and index 1 is checked first; if no allowed type has all the properties bits,
    // error() throws IllegalStateException.
    val memoryTypeIndex = findSupportedMemoryTypeIndex(memoryType, properties)
    return Memory(stack, handle, memoryTypeIndex, size)
}

fun Device.createBuffer(stack: MemoryStack, usage: Int, size: Long): Buffer =
    Buffer(stack, handle, usage, size)

fun Device.createRenderPass(stack: MemoryStack, attachments: VkAttachmentDescription.Buffer, subpass: VkSubpassDescription.Buffer): RenderPass =
    RenderPass(stack, handle, attachments, subpass)

fun Device.createSampler(): Long =
    createSampler(samplerCreateInfo())

fun Device.createPipelineLayout(stack: MemoryStack, createInfo: VkPipelineLayoutCreateInfo): Long {
    // The handle is written into a one-element buffer on the stack, so it must be read before that
    // stack frame is popped.
    val pipelineLayout = stack.mallocLong(1)
    check(vkCreatePipelineLayout(handle, createInfo, null, pipelineLayout))
    return pipelineLayout[0]
}

fun Device.createShaderModule(stack: MemoryStack, code: ByteArray): Shader =
    Shader(stack, handle, code)

fun Device.createPipelineCache(): PipelineCache =
    PipelineCache(handle, createPipelineCache(pipelineCacheCreateInfo()))

fun Device.createDescriptorPool(createInfo: VkDescriptorPoolCreateInfo): DescriptorPool =
    DescriptorPool(arena, handle, createInfo)

fun Device.createDescriptorSetLayout(createInfo: VkDescriptorSetLayoutCreateInfo): DescriptorSetLayout =
    DescriptorSetLayout(arena, handle, createInfo)

fun Device.createSemaphore() = Semaphore(handle, createSemaphore(semaphoreCreateInfo()))

// Returns the first memory type allowed by typeBits whose property flags contain requirementsMask.
private fun Device.findSupportedMemoryTypeIndex(typeBits: Int, requirementsMask: Int): Int =
    generateSequence(typeBits) { it shr 1 }
        .take(Integer.SIZE)
        .mapIndexed { index, allowed -> allowed to index }
        .filter { (allowed, _) -> (allowed and 1) == 1 }
        .filter { (_, index) -> areMemoryRequirementsSupported(index, requirementsMask) }
        .map { (_, index) -> index }
        .firstOrNull()
        ?: error("Required memory type not found for allocation.")

/**
 * The test passes only when every required bit is present: flags 0b0111 with mask 0b0110 give
 * 0b0110 and pass, while mask 0b1001 gives 0b0001 and fails; a zero mask passes for any type.
 */
private fun Device.areMemoryRequirementsSupported(index: Int, requirementsMask: Int): Boolean {
    val memoryType = memoryProperties.memoryTypes().get(index)
    val supported = memoryType.propertyFlags() and requirementsMask
    return supported == requirementsMask
}

/**
 * Nearest filtering with maxLod 0 samples only the base mip level, and REPEAT addressing wraps
 * coordinates, so the border color only applies if an address mode is changed to clamp-to-border.
 * compareEnable stays zero from calloc, so compareOp has no effect.
 */
private fun Device.samplerCreateInfo(): VkSamplerCreateInfo =
    keep {
        alloc(VkSamplerCreateInfo::calloc) {
            `sType$Default`()
            pNext(0L)
            magFilter(VK_FILTER_NEAREST)
            minFilter(VK_FILTER_NEAREST)
            mipmapMode(VK_SAMPLER_MIPMAP_MODE_NEAREST)
            addressModeU(VK_SAMPLER_ADDRESS_MODE_REPEAT)
            addressModeV(VK_SAMPLER_ADDRESS_MODE_REPEAT)
            addressModeW(VK_SAMPLER_ADDRESS_MODE_REPEAT)
            mipLodBias(0f)
            anisotropyEnable(false)
            maxAnisotropy(1f)
            compareOp(VK_COMPARE_OP_NEVER)
            minLod(0f)
            maxLod(0f)
            borderColor(VK_BORDER_COLOR_FLOAT_OPAQUE_WHITE)
            unnormalizedCoordinates(false)
        }
    }

/**
 * Only sType is set; calloc leaves initialDataSize at zero, so the cache starts empty.
 */
private fun Device.pipelineCacheCreateInfo(): VkPipelineCacheCreateInfo =
    keep {
        alloc(VkPipelineCacheCreateInfo::calloc) {
            `sType$Default`()
        }
    }

/**
 * Zero flags and no pNext chain give a plain binary semaphore.
 */
private fun Device.semaphoreCreateInfo(): VkSemaphoreCreateInfo =
    keep {
        alloc(VkSemaphoreCreateInfo::calloc) {
            `sType$Default`()
            pNext(0L)
            flags(0)
        }
    }
