/*
 * Builds a Vulkan swapchain for a surface and one 2D color image view per swapchain image. Later
 * it builds one framebuffer per image that pairs that view with a depth view. The constructor
 * creates the new swapchain, destroys any previous one and queries the images, and
 * setupFramebuffers must run before currentFramebuffer is read. Each frame, swap acquires an image
 * and records its index in currentBuffer, which currentImage, currentFramebuffer and setupPresent
 * then read. destroyBuffers releases the framebuffers and views, and destroy releases the
 * swapchain handle itself.
 */
package io.landedor.graphics.renderer.swapchain

import io.landedor.core.math.Int2
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.swapchainImageUsageRequirements
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.support.fail
import io.landedor.graphics.renderer.vulkan.Semaphore
import io.landedor.graphics.renderer.vulkan.vma.ImageWithAllocation
import java.nio.IntBuffer
import java.nio.LongBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.KHRSurface
import org.lwjgl.vulkan.KHRSwapchain
import org.lwjgl.vulkan.KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR
import org.lwjgl.vulkan.KHRSwapchain.VK_SUBOPTIMAL_KHR
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkComponentMapping
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkFramebufferCreateInfo
import org.lwjgl.vulkan.VkImageSubresourceRange
import org.lwjgl.vulkan.VkImageViewCreateInfo
import org.lwjgl.vulkan.VkPresentInfoKHR
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR

/**
 * When oldSwapchain is given, the constructor destroys its swapchain handle, so the caller must
 * not destroy it again. That old instance's framebuffers and views are left for the caller to
 * release.
 */
class Swapchain(
    stack: MemoryStack,
    private val vulkanDevice: VkDevice,
    surface: Long,
    configuration: SwapchainConfiguration,
    private val oldSwapchain: Swapchain?,
    private val engineExtensions: List<VulkanGraphicsExtension>,
) {
    private val vulkanSwapchain: Long
    private val buffers: Array<SwapchainBuffer>
    /**
     * Index-aligned with buffers: entry i wraps the view of image i plus depth view i.
     */
    private var framebuffers: List<Long>
    /**
     * Image index from the latest acquire; it stays 0 until the first swap.
     */
    private var currentBuffer = 0

    init {
        // Must run before createBuffers, which queries the images of vulkanSwapchain.
        vulkanSwapchain = initialize(stack, surface, configuration, oldSwapchain)
        buffers = createBuffers(stack, configuration.format)
        // The list stays empty until setupFramebuffers runs, so currentFramebuffer throws
        // before then.
        framebuffers = listOf()
    }

    val currentImage: Long get() = buffers[currentBuffer].image

    val currentFramebuffer: Long get() = framebuffers[currentBuffer]

    /**
     * Counts swapchain images, so it is valid before setupFramebuffers has run and can size
     * depthViews.
     */
    fun getFramebufferCount() = buffers.size

    val tempCurrentBuffer get() = currentBuffer
    /**
     * Hands out the internal array itself, so writes to its elements' image or view fields change
     * what this class later presents and destroys.
     */
    val tempAllBuffers get() = buffers

    /**
     * depthViews needs an entry for every swapchain image, each with a non-null view, or the !!
     * throws. The render pass must expect the color attachment first and depth second, matching
     * createAttachments.
     */
    fun setupFramebuffers(
        stack: MemoryStack,
        renderPass: RenderPass,
        depthViews: Array<ImageWithAllocation>,
        size: Int2,
    ) {
        framebuffers = buffers
            .mapIndexed { index, it -> createAttachments(stack, it, depthViews[index].view!!) }
            .map { framebufferCreateInfo(stack, renderPass.vulkanRenderPass, it, size) }
            .map { createFrameBuffer(this, stack, it) }
            .toList()
    }

    /**
     * Framebuffers go before the views they reference. The images are not destroyed, because the
     * swapchain owns them.
     */
    fun destroyBuffers() {
        framebuffers.forEach { destroyFramebuffer(it) }
        buffers.forEach { destroyImageView(it) }
    }

    /**
     * currentBuffer takes the returned index before the code is inspected. Any code other than the
     * three handled ones, for example VK_NOT_READY, throws through fail.
     */
    fun swap(stack: MemoryStack, semaphore: Semaphore): SwapchainSwapResult {
        val result = acquireNextImage(stack, semaphore)
        currentBuffer = result.imageIndex

        return when (result.code) {
            VK_ERROR_OUT_OF_DATE_KHR -> SwapchainSwapResult.OutOfDate
            VK_SUCCESS -> SwapchainSwapResult.Ok
            VK_SUBOPTIMAL_KHR -> SwapchainSwapResult.Suboptimal
            else -> fail(result.code)
        }
    }

    /**
     * Fills one-element arrays holding this swapchain and the index from the last swap. They live
     * on the stack, so that frame must stay open until the present call consumes presentInfo.
     */
    fun setupPresent(stack: MemoryStack, presentInfo: VkPresentInfoKHR): VkPresentInfoKHR =
        presentInfo
            .pSwapchains(swapchainBuffer(stack))
            .pImageIndices(currentBufferBuffer(stack))

    /**
     * Releases only the swapchain handle; views and framebuffers are handled by destroyBuffers.
     */
    fun destroy() {
        KHRSwapchain.vkDestroySwapchainKHR(vulkanDevice, vulkanSwapchain, null)
    }

    private fun initialize(
        stack: MemoryStack,
        surface: Long,
        configuration: SwapchainConfiguration,
        oldSwapchain: Swapchain?,
    ): Long {
        val swapchainBuffer = stack.mallocLong(1)
        createSwapchainInfo(stack, surface, configuration)
            .executeCreateSwapchain(swapchainBuffer)
        // The old swapchain is destroyed only after the new one exists, because its handle sits in
        // the create info as oldSwapchain and must be valid during creation.
        oldSwapchain?.destroy()

        return swapchainBuffer[0]
    }

    /**
     * calloc zeroes every field not set here. With no predecessor, oldSwapchain therefore stays a
     * null handle, and the queue family fields stay empty for exclusive sharing.
     */
    private fun createSwapchainInfo(
        stack: MemoryStack,
        surface: Long,
        configuration: SwapchainConfiguration,
    ) = VkSwapchainCreateInfoKHR.calloc(stack)
        .`sType$Default`()
        .surface(surface)
        .minImageCount(getSwapchainImagesCount(configuration.capabilities))
        .imageFormat(configuration.format)
        .imageColorSpace(configuration.colorSpace)
        .imageExtent(configuration.extent)
        .imageArrayLayers(1)
        .imageUsage(engineExtensions.swapchainImageUsageRequirements(VK13.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT))
        .imageSharingMode(VK13.VK_SHARING_MODE_EXCLUSIVE)
        .preTransform(getPresentationTransform(configuration.capabilities))
        .compositeAlpha(KHRSurface.VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR)
        .presentMode(presentMode(stack, surface))
        .clipped(true)
        .onlyWhenItHasOldSwapChain()

    /**
     * Immediate where the surface offers it, else FIFO, which every surface offers.
     */
    private fun presentMode(stack: MemoryStack, surface: Long): Int {
        // Two-call query: first the count, then an array of that size for the driver to fill.
        val count = stack.mallocInt(1)
        check(KHRSurface.vkGetPhysicalDeviceSurfacePresentModesKHR(vulkanDevice.physicalDevice, surface, count, null))
        val modes = stack.mallocInt(count[0])
        check(KHRSurface.vkGetPhysicalDeviceSurfacePresentModesKHR(vulkanDevice.physicalDevice, surface, count, modes))
        val immediate = KHRSurface.VK_PRESENT_MODE_IMMEDIATE_KHR
        return if ((0 until count[0]).any { modes[it] == immediate }) immediate else KHRSurface.VK_PRESENT_MODE_FIFO_KHR
    }

    /**
     * A maxImageCount of 0 means no upper limit, so minImageCount is used; otherwise the maximum
     * is requested. Example: min 2 and max 8 give 8, while min 3 and max 0 give 3.
     */
    private fun getSwapchainImagesCount(capabilities: VkSurfaceCapabilitiesKHR) =
        if (capabilities.maxImageCount() == 0) capabilities.minImageCount()
        else capabilities.maxImageCount()

    /**
     * Identity is chosen whenever its bit is in supportedTransforms; otherwise the surface's
     * current transform is kept.
     */
    private fun getPresentationTransform(capabilities: VkSurfaceCapabilitiesKHR) =
        if ((capabilities.supportedTransforms() and KHRSurface.VK_SURFACE_TRANSFORM_IDENTITY_BIT_KHR) != 0)
            KHRSurface.VK_SURFACE_TRANSFORM_IDENTITY_BIT_KHR
        else
            capabilities.currentTransform()

    /**
     * Reads the oldSwapchain property; without one, the create info is returned unchanged.
     */
    private fun VkSwapchainCreateInfoKHR.onlyWhenItHasOldSwapChain(): VkSwapchainCreateInfoKHR =
        oldSwapchain?.setOldSwapchainTo(this) ?: this

    /**
     * Public so that a newer Swapchain can copy this instance's private handle into its own create
     * info.
     */
    fun setOldSwapchainTo(
        swapchainInfo: VkSwapchainCreateInfoKHR,
    ): VkSwapchainCreateInfoKHR = swapchainInfo
        .oldSwapchain(vulkanSwapchain)

    private fun VkSwapchainCreateInfoKHR.executeCreateSwapchain(swapchainBuffer: LongBuffer) =
        check(KHRSwapchain.vkCreateSwapchainKHR(vulkanDevice, this, null, swapchainBuffer))

    private fun createBuffers(
        stack: MemoryStack,
        format: Int,
    ) = stack.mallocInt(1)
        .executeGetSwapchainImagesCount()
        .mallocAndGetImages(stack)
        .createSwapchainBuffers(stack, format)

    /**
     * Passing null for the image array makes the driver write only the count into this buffer.
     */
    private fun IntBuffer.executeGetSwapchainImagesCount(): IntBuffer =
        also { check(KHRSwapchain.vkGetSwapchainImagesKHR(vulkanDevice, vulkanSwapchain, it, null)) }

    /**
     * The same IntBuffer carries the count into the second call, and check rejects a VK_INCOMPLETE
     * result from that call.
     */
    private fun IntBuffer.mallocAndGetImages(stack: MemoryStack) =
        this[0].let { swapchainImageCount ->
            stack.mallocLong(swapchainImageCount)
                .also { swapchainImages ->
                    check(KHRSwapchain.vkGetSwapchainImagesKHR(vulkanDevice, vulkanSwapchain, this, swapchainImages))
                }
                .let { images -> swapchainImageCount to images }
        }

    private fun Pair<Int, LongBuffer>.createSwapchainBuffers(
        stack: MemoryStack,
        format: Int,
    ): Array<SwapchainBuffer> {
        val (swapchainImageCount, swapchainImages) = this
        val result = mutableListOf<SwapchainBuffer>()
        // One slot is reused for every image; each iteration copies the handle out before the next
        // view overwrites it.
        val imageViewBuffer = stack.mallocLong(1)

        repeat(swapchainImageCount) { index ->
            val image = swapchainImages[index]
            getImageviewCreateInfo(stack, image, format)
                .createImageView(imageViewBuffer)
            result.add(SwapchainBuffer(image, imageViewBuffer[0]))
        }

        return result.toTypedArray()
    }

    private fun VkImageViewCreateInfo.createImageView(imageViewBuffer: LongBuffer) {
        check(VK13.vkCreateImageView(vulkanDevice, this, null, imageViewBuffer))
    }

    /**
     * malloc leaves the memory uninitialized, so every field is set explicitly, including pNext
     * and flags.
     */
    private fun getImageviewCreateInfo(
        stack: MemoryStack,
        image: Long,
        format: Int,
    ): VkImageViewCreateInfo = VkImageViewCreateInfo.malloc(stack)
        .`sType$Default`()
        .pNext(NULL)
        .flags(0)
        .image(image)
        .viewType(VK13.VK_IMAGE_VIEW_TYPE_2D)
        .format(format)
        .components { colorMapping(it) }
        .subresourceRange { getSubresourceRange(it) }

    private fun colorMapping(mapping: VkComponentMapping): VkComponentMapping =
        mapping
            .r(VK13.VK_COMPONENT_SWIZZLE_R)
            .g(VK13.VK_COMPONENT_SWIZZLE_G)
            .b(VK13.VK_COMPONENT_SWIZZLE_B)
            .a(VK13.VK_COMPONENT_SWIZZLE_A)

    private fun getSubresourceRange(range: VkImageSubresourceRange): VkImageSubresourceRange =
        range
            .aspectMask(VK13.VK_IMAGE_ASPECT_COLOR_BIT)
            .baseMipLevel(0)
            .levelCount(1)
            .baseArrayLayer(0)
            .layerCount(1)

    /**
     * Also allocated with malloc, so pNext and flags are cleared by hand; the attachments come
     * from createAttachments.
     */
    private fun framebufferCreateInfo(
        stack: MemoryStack,
        renderPass: Long,
        attachments: LongBuffer,
        size: Int2,
    ): VkFramebufferCreateInfo = VkFramebufferCreateInfo.malloc(stack)
        .`sType$Default`()
        .pNext(NULL)
        .flags(0)
        .renderPass(renderPass)
        .pAttachments(attachments)
        .width(size.x)
        .height(size.y)
        .layers(1)

    private fun createFrameBuffer(
        swapchain: Swapchain,
        stack: MemoryStack,
        framebufferCreateInfo: VkFramebufferCreateInfo,
    ): Long {
        val bufferHandle = stack.mallocLong(1)
        check(VK13.vkCreateFramebuffer(swapchain.vulkanDevice, framebufferCreateInfo, null, bufferHandle))

        return bufferHandle[0]
    }

    /**
     * Color view at index 0 and depth view at index 1.
     */
    private fun createAttachments(
        stack: MemoryStack,
        buffer: SwapchainBuffer,
        depthView: Long,
    ): LongBuffer = stack.longs(buffer.view, depthView)

    private fun destroyFramebuffer(framebuffer: Long) {
        VK13.vkDestroyFramebuffer(vulkanDevice, framebuffer, null)
    }

    private fun destroyImageView(swapchainBuffer: SwapchainBuffer) {
        VK13.vkDestroyImageView(vulkanDevice, swapchainBuffer.view, null)
    }

    private fun acquireNextImage(stack: MemoryStack, semaphore: Semaphore): SwapResult {
        val indexBuffer = stack.mallocInt(1)
        val result = acquireNextImage(semaphore, indexBuffer)

        return SwapResult(result, indexBuffer[0])
    }

    /**
     * Waits up to Long.MAX_VALUE nanoseconds and signals the semaphore, not a fence, once the
     * image is ready. Work that renders into currentImage has to wait on that semaphore.
     */
    private fun acquireNextImage(
        semaphore: Semaphore,
        indexBuffer: IntBuffer,
    ): Int = KHRSwapchain.vkAcquireNextImageKHR(
        vulkanDevice,
        vulkanSwapchain,
        Long.MAX_VALUE,
        semaphore.vulkanSemaphore,
        MemoryUtil.NULL,
        indexBuffer
    )

    /**
     * An absolute put leaves the position at 0, so the buffer reads as one element without a flip.
     */
    private fun swapchainBuffer(stack: MemoryStack): LongBuffer {
        val buffer = stack.mallocLong(1)
        buffer.put(0, vulkanSwapchain)

        return buffer
    }

    /**
     * Uses the same absolute-put pattern to carry the index set by swap.
     */
    private fun currentBufferBuffer(stack: MemoryStack): IntBuffer {
        val buffer = stack.mallocInt(1)
        buffer.put(0, currentBuffer)

        return buffer
    }
}
