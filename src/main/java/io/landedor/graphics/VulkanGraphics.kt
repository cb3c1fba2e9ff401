package io.landedor.graphics

import io.landedor.core.math.Int2
import io.landedor.core.math.IntRect
import io.landedor.graphics.geometry.Geometry
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.bottomArena
import io.landedor.graphics.memory.stack
import io.landedor.graphics.renderer.Aligner
import io.landedor.graphics.renderer.DrawBatcher
import io.landedor.graphics.renderer.Drawer
import io.landedor.graphics.renderer.GeometryBatcher
import io.landedor.graphics.renderer.ImageLoader
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.pipelines.createAttachments
import io.landedor.graphics.renderer.pipelines.createSubpass
import io.landedor.graphics.renderer.queues.QueueSubmitResult
import io.landedor.graphics.renderer.resources.Depth
import io.landedor.graphics.renderer.specialized.begin
import io.landedor.graphics.renderer.specialized.createDevice
import io.landedor.graphics.renderer.specialized.createGpu
import io.landedor.graphics.renderer.specialized.createGraphicsCommandPool
import io.landedor.graphics.renderer.specialized.createInstance
import io.landedor.graphics.renderer.specialized.createRenderPass
import io.landedor.graphics.renderer.specialized.createSemaphore
import io.landedor.graphics.renderer.specialized.createSetupCommandBuffer
import io.landedor.graphics.renderer.specialized.getSurfaceCapabilities
import io.landedor.graphics.renderer.specialized.queuesFamiliesFor
import io.landedor.graphics.renderer.specialized.setDepthMemoryBarrier
import io.landedor.graphics.renderer.support.check
import io.landedor.graphics.renderer.swapchain.Swapchain
import io.landedor.graphics.renderer.swapchain.SwapchainConfiguration
import io.landedor.graphics.renderer.swapchain.SwapchainSwapResult
import io.landedor.graphics.renderer.vulkan.vma.createVmaAllocator
import io.landedor.graphics.resources.ImageResources
import io.landedor.graphics.resources.TransferQueue
import org.lwjgl.glfw.GLFW.GLFW_CLIENT_API
import org.lwjgl.glfw.GLFW.GLFW_NO_API
import org.lwjgl.glfw.GLFW.glfwCreateWindow
import org.lwjgl.glfw.GLFW.glfwDestroyWindow
import org.lwjgl.glfw.GLFW.glfwInit
import org.lwjgl.glfw.GLFW.glfwPollEvents
import org.lwjgl.glfw.GLFW.glfwTerminate
import org.lwjgl.glfw.GLFW.glfwWaitEvents
import org.lwjgl.glfw.GLFW.glfwWindowHint
import org.lwjgl.glfw.GLFW.glfwWindowShouldClose
import org.lwjgl.glfw.GLFWErrorCallback
import org.lwjgl.glfw.GLFWVulkan.glfwCreateWindowSurface
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10.VK_IMAGE_TILING_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_TYPE_2D
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceImageFormatProperties
import org.lwjgl.vulkan.VkExtent2D
import org.lwjgl.vulkan.VkImageFormatProperties

private var renderMode = RenderMode.Raytracing

/**
 * The render mode the queues submit frames in; [Graphics.changeRenderMode] switches it.
 */
fun getRenderMode(): RenderMode = renderMode

/**
 * The Vulkan renderer: a GLFW window with its surface and swapchain, the draws gathered during a
 * frame, and the [extensions], whose work is submitted before those draws every frame.
 */
class VulkanGraphics(private val extensions: List<VulkanGraphicsExtension>) : Graphics, Arena by bottomArena() {

    companion object {
        private const val TITLE = "Landedor"
        private const val WIDTH = 1280
        private const val HEIGHT = 720

        /**
         * Binding and length of the bindless image array in set 0 of every draw.
         */
        private const val IMAGES_BINDING = 0
        private const val MAX_IMAGE_COUNT = 1024
    }

    // Declaration order is creation order: GLFW must be up before the instance asks for its
    // extensions, and every later object needs the ones above it.
    val window: Window = createWindow()
    private val instance = createInstance(TITLE, TITLE, extensions)
    private val surface = createSurface()
    private val gpu = instance.createGpu()
    private val queueFamilyIndices = gpu.queuesFamiliesFor(surface)
    private val device = stack { gpu.createDevice(this, queueFamilyIndices) }
    private val allocator = createVmaAllocator(instance, gpu, device)
    private val mainQueue = device.getQueue(queueFamilyIndices.graphicsMain.index, 0)
    private val commandPool = device.createGraphicsCommandPool(queueFamilyIndices)
    private val transferQueue = TransferQueue(this, device, allocator, queueFamilyIndices)
    private val frameDescriptors = FrameDescriptors(this, device)
    private val globalDescriptors = GlobalDescriptors(this, device)
    private val imageResources = stack {
        ImageResources(this@VulkanGraphics, this, device, ImageLoader(gpu, device), IMAGES_BINDING, MAX_IMAGE_COUNT)
    }
    private val geometryBatcher = GeometryBatcher(device, stack { Aligner(this, device) })
    private val imageAvailable = device.createSemaphore()

    override val diagnostics = VulkanGraphicsDiagnostics()

    private lateinit var swapchain: Swapchain
    private lateinit var depth: Depth
    private lateinit var renderPass: RenderPass
    private lateinit var drawBatcher: DrawBatcher
    private lateinit var drawer: Drawer

    /**
     * Size of the current swapchain images.
     */
    private var swapchainSize = Int2.ZERO

    override val pixelSize: Int2
        get() = window.pixelSize

    override val scaledSize: Int2
        get() = window.scaledSize

    init {
        // Extensions register their descriptor providers before the descriptors are set up, and
        // set up their queues once the descriptor layouts exist.
        extensions.forEach { it.setup(gpu, device, allocator, frameDescriptors, globalDescriptors) }
        stack {
            val configuration = swapchainConfiguration()
            createSwapchain(configuration)
            renderPass = device.createRenderPass(
                this,
                createAttachments(this, configuration.format, depth.depthFormat),
                createSubpass(this)
            )
            setupFramebuffers()
            drawBatcher = DrawBatcher(device, renderPass, imageResources, geometryBatcher)
            drawer = createDrawer()

            frameDescriptors.setup(swapchain.getFramebufferCount())
            globalDescriptors.setup()
            extensions.forEach {
                it.setupQueues(mainQueue, queueFamilyIndices, transferQueue, swapchainSize, swapchain.tempAllBuffers)
            }
            setupExtensionsSwapchain()
        }
    }

    /**
     * Acquires the next swapchain image, re-creating the swapchain when the window has changed.
     * Returns false once the window has been asked to close.
     */
    fun beginFrame(): Boolean {
        glfwPollEvents()
        // A minimized window has no pixels to present to, so the frame waits until it has.
        while (hasNoPixels() && !glfwWindowShouldClose(window.id)) {
            glfwWaitEvents()
        }
        if (glfwWindowShouldClose(window.id)) {
            return false
        }

        transferQueue.checkFences()
        if (window.pixelSize != swapchainSize) {
            recreateSwapchain()
        }
        while (stack { swapchain.swap(this, imageAvailable) } == SwapchainSwapResult.OutOfDate) {
            recreateSwapchain()
        }
        return true
    }

    /**
     * Draws what this frame gathered, after the extensions' work, and presents it.
     */
    fun endFrame() {
        val result = stack { drawer.draw(this, imageAvailable, drawBatcher.getDrawCalls()) }
        drawBatcher.clean()
        if (result != QueueSubmitResult.Ok) {
            recreateSwapchain()
        }
    }

    /**
     * Waits for the device and the uploads' completion actions, then destroys everything in the
     * reverse order of creation.
     */
    fun stop() {
        device.waitIdle()
        transferQueue.checkFences()
        extensions.forEach { it.destroy() }
        drawer.destroy()
        drawBatcher.destroy()
        geometryBatcher.destroy()
        swapchain.destroyBuffers()
        depth.destroyImages()
        swapchain.destroy()
        renderPass.destroy()
        imageAvailable.destroy()
        imageResources.destroy()
        frameDescriptors.destroy()
        globalDescriptors.destroy()
        transferQueue.destroy()
        commandPool.destroy()
        allocator.destroy()
        device.destroy()
        instance.destroySurface(surface)
        instance.destroy()
        glfwDestroyWindow(window.id)
        glfwTerminate()
    }

    override fun load(image: Image): Int = stack { imageResources.load(this, image).value }

    override fun reload(image: Image) = stack { imageResources.reload(this, image) }

    override fun unload(image: Image) = stack { imageResources.unload(this, image) }

    override fun draw(geometry: Geometry, materials: List<Material>, scissors: List<IntRect>) =
        stack { drawBatcher.prepare(this, geometry, materials, scissors) }

    override fun changeRenderMode() {
        renderMode = when (renderMode) {
            RenderMode.RegularGraphics -> RenderMode.Raytracing
            RenderMode.Raytracing -> RenderMode.RegularGraphics
        }
    }

    private fun createWindow(): Window {
        GLFWErrorCallback.createPrint(System.err).set()
        check(glfwInit()) { "Unable to initialize GLFW." }
        // Vulkan draws into the window, so GLFW creates no OpenGL context.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API)
        val id = glfwCreateWindow(WIDTH, HEIGHT, TITLE, NULL, NULL)
        check(id != NULL) { "Unable to create the window." }
        return Window(id)
    }

    private fun createSurface(): Long = stack {
        val surfaceBuffer = mallocLong(1)
        check(glfwCreateWindowSurface(instance.vulkanInstance, window.id, null, surfaceBuffer))
        surfaceBuffer[0]
    }

    private fun hasNoPixels() = window.pixelSize.let { it.x == 0 || it.y == 0 }

    /**
     * Takes the first surface format that allows every usage the extensions ask for, and the
     * window's size within the surface's limits.
     */
    private fun MemoryStack.swapchainConfiguration(): SwapchainConfiguration {
        val usage = extensions.swapchainImageUsageRequirements(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
        val surfaceFormats = gpu.getSurfaceFormats(surface).filter { supportsUsage(it.format(), usage) }
        val capabilities = gpu.getSurfaceCapabilities(this, surface)
        val pixelSize = window.pixelSize
        val extent = VkExtent2D.malloc(this)
            .width(pixelSize.x.coerceIn(capabilities.minImageExtent().width(), capabilities.maxImageExtent().width()))
            .height(pixelSize.y.coerceIn(capabilities.minImageExtent().height(), capabilities.maxImageExtent().height()))
        return SwapchainConfiguration(surfaceFormats).update(capabilities, extent)
    }

    private fun MemoryStack.supportsUsage(format: Int, usage: Int): Boolean =
        vkGetPhysicalDeviceImageFormatProperties(
            gpu.physicalDevice,
            format,
            VK_IMAGE_TYPE_2D,
            VK_IMAGE_TILING_OPTIMAL,
            usage,
            0,
            VkImageFormatProperties.malloc(this)
        ) == VK_SUCCESS

    private fun MemoryStack.createSwapchain(configuration: SwapchainConfiguration) {
        swapchain = device.createSwapchain(surface, configuration)
        swapchainSize = Int2(configuration.extent.width(), configuration.extent.height())
        depth = Depth(this@VulkanGraphics, device, allocator, swapchainSize, swapchain.getFramebufferCount())
    }

    /**
     * The render pass expects the depth images in attachment layout, so they are moved there once,
     * right after they are created.
     */
    private fun MemoryStack.setupFramebuffers() {
        swapchain.setupFramebuffers(this, renderPass, depth.depthStencilImages, swapchainSize)
        val setup = commandPool.createSetupCommandBuffer()
        setup.begin(this)
        setup.setDepthMemoryBarrier(depth.depthStencilImages)
        setup.end()
        mainQueue.submitSetup(this, setup)
        mainQueue.waitIdle()
        commandPool.freeCommandBuffer(setup)
    }

    private fun MemoryStack.createDrawer() = Drawer(
        this,
        device,
        mainQueue,
        swapchain,
        commandPool,
        renderPass,
        imageResources,
        window,
        geometryBatcher,
        diagnostics,
        extensions
    )

    /**
     * The frame descriptors are written once the extensions have made their per-frame resources,
     * and the extensions record their commands once the descriptors are written.
     */
    private fun setupExtensionsSwapchain() {
        val framebufferCount = swapchain.getFramebufferCount()
        extensions.forEach { it.createSwapchain(swapchain.tempAllBuffers, swapchainSize) }
        frameDescriptors.initializeDescriptors(framebufferCount)
        extensions.forEach { it.createDescriptors(framebufferCount) }
    }

    /**
     * The old swapchain is handed to the new one, which destroys it once created.
     */
    private fun recreateSwapchain() = stack {
        device.waitIdle()
        drawer.destroy()
        swapchain.destroyBuffers()
        depth.destroyImages()

        createSwapchain(swapchainConfiguration())
        setupFramebuffers()
        drawer = createDrawer()
        frameDescriptors.setup(swapchain.getFramebufferCount())
        setupExtensionsSwapchain()
    }
}
