package io.landedor.graphics

import io.landedor.core.math.Int2
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.swapchain.SwapchainBuffer
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.resources.TransferQueue
import org.lwjgl.vulkan.VkDeviceCreateInfo

/**
 * A part of the renderer that [VulkanGraphics] sets up, feeds with each swapchain and asks for a
 * command buffer every frame.
 */
interface VulkanGraphicsExtension {
    /**
     * Device extension names this extension needs besides the engine's own.
     */
    val deviceExtensionRequirements: List<String>

    /**
     * Queue flags the main queue family must support for this extension.
     */
    val mainQueueRequirements: Int

    /**
     * Usage flags the swapchain images must allow for this extension.
     */
    val swapchainImageUsageRequirements: Int

    /**
     * Adds the device features this extension needs and returns the create info to pass on.
     */
    fun features(deviceCreateInfo: VkDeviceCreateInfo): VkDeviceCreateInfo

    fun deviceSupported(device: Gpu): Boolean

    /**
     * Runs once the device exists, before the descriptors are set up, so providers can register.
     */
    fun setup(
        gpu: Gpu,
        device: Device,
        allocator: VmaAllocator,
        frameDescriptors: FrameDescriptors,
        globalDescriptors: GlobalDescriptors
    )

    /**
     * Runs once the queues and the descriptor layouts exist.
     */
    fun setupQueues(
        mainQueue: Queue,
        queueFamilyIndices: QueueFamilyIndices,
        resourceQueue: TransferQueue,
        viewportSize: Int2,
        framebuffer: Array<SwapchainBuffer>
    )

    /**
     * Runs for every swapchain, the first one included.
     */
    fun createSwapchain(framebuffer: Array<SwapchainBuffer>, viewportSize: Int2)

    /**
     * Runs after createSwapchain, once the frame descriptors have been written.
     */
    fun createDescriptors(framebufferCount: Int)

    /**
     * Records this frame's work; it is submitted before the draws and waits for the acquired image.
     */
    fun render(framebufferIndex: Int): CommandBuffer

    fun destroy()
}

/**
 * The flags every extension asks of the main queue, added to [required].
 */
fun mainQueueRequirements(extensions: List<VulkanGraphicsExtension>, required: Int): Int =
    extensions.fold(required) { flags, extension -> flags or extension.mainQueueRequirements }

/**
 * The usage every extension asks of the swapchain images, added to [required].
 */
fun List<VulkanGraphicsExtension>.swapchainImageUsageRequirements(required: Int): Int =
    fold(required) { usage, extension -> usage or extension.swapchainImageUsageRequirements }
