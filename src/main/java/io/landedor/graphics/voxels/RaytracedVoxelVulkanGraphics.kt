/*
 * Renders voxel scenes with hardware ray tracing as a Vulkan graphics extension, and declares the
 * device extensions, features, queue flags and swapchain usage it needs. setup must run first,
 * because it stores the GPU handles and builds the palette, model, instance and renderer stores.
 * setupQueues, createSwapchain and createDescriptors then fill in the shared RtBom state in steps:
 * allocator, then viewport size and framebuffer, then pipeline setup, then command buffers and
 * sync objects. Camera, skybox and render parameters passed to set are only held here and go to
 * the renderer on the next render call, while instance, model and palette calls are forwarded to
 * their stores.
 */
package io.landedor.graphics.voxels

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.translation

import io.landedor.core.math.Int2
import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.graphics.FrameDescriptors
import io.landedor.graphics.GlobalDescriptors
import io.landedor.graphics.VulkanGraphicsExtension
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.bottomArena
import io.landedor.graphics.renderer.queues.Queue
import io.landedor.graphics.renderer.queues.QueueFamilyIndices
import io.landedor.graphics.renderer.swapchain.SwapchainBuffer
import io.landedor.graphics.renderer.vulkan.CommandBuffer
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu
import io.landedor.graphics.renderer.vulkan.vma.VmaAllocator
import io.landedor.graphics.resources.TransferQueue
import io.landedor.graphics.voxels.components.CameraStruct
import io.landedor.graphics.voxels.components.RenderParametersStruct
import io.landedor.graphics.voxels.components.SkyboxStruct
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.descriptors.OutputImage
import io.landedor.graphics.voxels.structs.VoxelInstanceId
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import io.landedor.graphics.voxels.structs.VoxelModelId
import io.landedor.graphics.voxels.structs.VoxelModelStruct
import io.landedor.graphics.voxels.structs.VoxelPaletteId

import org.lwjgl.vulkan.EXTDescriptorIndexing.VK_EXT_DESCRIPTOR_INDEXING_EXTENSION_NAME
import org.lwjgl.vulkan.KHRAccelerationStructure.VK_KHR_ACCELERATION_STRUCTURE_EXTENSION_NAME
import org.lwjgl.vulkan.KHRBufferDeviceAddress.VK_KHR_BUFFER_DEVICE_ADDRESS_EXTENSION_NAME
import org.lwjgl.vulkan.KHRDeferredHostOperations.VK_KHR_DEFERRED_HOST_OPERATIONS_EXTENSION_NAME
import org.lwjgl.vulkan.KHRRayTracingPipeline.VK_KHR_RAY_TRACING_PIPELINE_EXTENSION_NAME
import org.lwjgl.vulkan.KHRShaderFloatControls.VK_KHR_SHADER_FLOAT_CONTROLS_EXTENSION_NAME
import org.lwjgl.vulkan.KHRSpirv14.VK_KHR_SPIRV_1_4_EXTENSION_NAME
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_COMPUTE_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_GRAPHICS_BIT
import org.lwjgl.vulkan.VkDeviceCreateInfo
import org.lwjgl.vulkan.VkPhysicalDeviceAccelerationStructureFeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceBufferDeviceAddressFeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceRayTracingPipelineFeaturesKHR

import unnamed.RtBom

/**
 * Arena is delegated to bottomArena(), and this object is passed as the first argument to
 * OutputImage and to each store.
 */
class RaytracedVoxelVulkanGraphics : VoxelGraphics,
    VulkanGraphicsExtension, Arena by bottomArena() {

    /**
     * Assigned only in setup, so reading any of these before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gpu: Gpu
    private lateinit var device: Device
    private lateinit var voxelRenderer: VoxelRenderer
    private lateinit var voxelPalettes: VoxelPalettes
    private lateinit var voxelInstances: VoxelInstances
    private lateinit var frameDescriptors: FrameDescriptors
    private lateinit var globalDescriptors: GlobalDescriptors
    private lateinit var voxelModels: VoxelModels

    /**
     * Start from the struct defaults and are replaced whole by set. render passes the current
     * value to the renderer for each frame.
     */
    private var camera: CameraStruct = CameraStruct()
    private var skybox: SkyboxStruct = SkyboxStruct()
    private var renderParameters: RenderParametersStruct = RenderParametersStruct()
    /**
     * Built at construction, but it gets its framebuffer only in createSwapchain.
     */
    private val outputImage = OutputImage(this)

    /**
     * Device extension names the device must expose. The ray tracing pipeline and acceleration
     * structure extensions depend on the other five in Vulkan.
     */
    override val deviceExtensionRequirements: List<String> = listOf(
        VK_EXT_DESCRIPTOR_INDEXING_EXTENSION_NAME,
        VK_KHR_BUFFER_DEVICE_ADDRESS_EXTENSION_NAME,
        VK_KHR_ACCELERATION_STRUCTURE_EXTENSION_NAME,
        VK_KHR_RAY_TRACING_PIPELINE_EXTENSION_NAME,
        VK_KHR_DEFERRED_HOST_OPERATIONS_EXTENSION_NAME,
        VK_KHR_SPIRV_1_4_EXTENSION_NAME,
        VK_KHR_SHADER_FLOAT_CONTROLS_EXTENSION_NAME,
    )

    /**
     * Both flags are ORed, so the main queue family must support graphics and compute work
     * together.
     */
    override val mainQueueRequirements: Int = VK_QUEUE_GRAPHICS_BIT or VK_QUEUE_COMPUTE_BIT

    /**
     * Swapchain images get storage usage, which lets them be bound as storage images. outputImage
     * is set up from these framebuffers.
     */
    override val swapchainImageUsageRequirements: Int = VK_IMAGE_USAGE_STORAGE_BIT

    override fun features(deviceCreateInfo: VkDeviceCreateInfo): VkDeviceCreateInfo {
        return keep {
            // calloc zeroes each struct, so only the one flag set on it is enabled and all other
            // features in that struct stay off.
            val rtPipelineFeatures = VkPhysicalDeviceRayTracingPipelineFeaturesKHR.calloc(it)
                .`sType$Default`()
                .rayTracingPipeline(true)
            val accelerationStructureFeatures = VkPhysicalDeviceAccelerationStructureFeaturesKHR
                .calloc(it)
                .`sType$Default`()
                .accelerationStructure(true)
            val deviceAddressFeatures = VkPhysicalDeviceBufferDeviceAddressFeaturesKHR.calloc(it)
                .`sType$Default`()
                .bufferDeviceAddress(true)
            // Each LWJGL pNext(struct) call inserts the struct at the head of the existing chain.
            // The final chain is therefore buffer device address, then acceleration structure,
            // then ray tracing pipeline, then anything already linked.
            deviceCreateInfo
                .pNext(rtPipelineFeatures)
                .pNext(accelerationStructureFeatures)
                .pNext(deviceAddressFeatures)
        }
    }

    override fun setup(
        gpu: Gpu,
        device: Device,
        allocator: VmaAllocator,
        frameDescriptors: FrameDescriptors,
        globalDescriptors: GlobalDescriptors
    ) {
        this.gpu = gpu
        this.device = device
        this.frameDescriptors = frameDescriptors
        this.globalDescriptors = globalDescriptors
        // Stored on RtBom because setupQueues reads it back from there when it calls
        // setupRaytracingBom.
        RtBom.allocator = allocator

        voxelPalettes = VoxelPalettes(this, allocator)
        voxelModels = VoxelModels(this, allocator)
        voxelInstances = VoxelInstances(this, allocator)
        // The renderer gets the model and instance stores, so it is built after them.
        voxelRenderer = VoxelRenderer(
            this,
            device,
            allocator,
            voxelModels,
            voxelInstances,
        )

        // These three are registered with the per-frame descriptors. Models and palettes below go
        // to the single global set.
        frameDescriptors.register(listOf(
            outputImage,
            voxelRenderer,
            voxelInstances
        ))
        globalDescriptors.register(listOf(
            voxelModels, voxelPalettes
        ))
    }

    override fun setupQueues(
        mainQueue: Queue,
        queueFamilyIndices: QueueFamilyIndices,
        resourceQueue: TransferQueue,
        viewportSize: Int2,
        framebuffer: Array<SwapchainBuffer>
    ) {
        // Size and framebuffer must be on RtBom before setupRaytracingBom runs.
        RtBom.size = viewportSize
        RtBom.framebuffer = framebuffer
        // Needs gpu, device and the descriptor layouts, which setup assigns, so setup must have
        // run first.
        RtBom.setupRaytracingBom(
            gpu,
            device,
            queueFamilyIndices,
            mainQueue,
            RtBom.allocator,
            resourceQueue,
            frameDescriptors.layout.handle,
            globalDescriptors.layout.handle
        )
        // Runs after RtBom setup, so the first model, palette and instance are loaded into ready
        // stores.
        setupDefaultScene()
    }

    override fun createSwapchain(framebuffer: Array<SwapchainBuffer>, viewportSize: Int2) {
        val framebufferCount: Int = framebuffer.size
        // Overwrites the size and framebuffer that setupQueues stored, so RtBom always holds the
        // latest swapchain's values.
        RtBom.size = viewportSize
        RtBom.framebuffer = framebuffer

        outputImage.setup(framebuffer)
        // The framebuffer count sizes the per-frame resources of the instance store and the
        // renderer.
        voxelInstances.updateSwapchain(framebufferCount)
        voxelRenderer.setup(framebufferCount)
    }

    override fun createDescriptors(framebufferCount: Int) {
        // Reads RtBom.size, so it must follow createSwapchain or setupQueues. It uses one
        // descriptor set per frame plus the single global set.
        RtBom.commandBuffers =
            RtBom.createRayTracingCommandBuffers(
                RtBom.size,
                frameDescriptors.descriptorSets,
                globalDescriptors.descriptorSet
            )
        RtBom.createSyncObjects()
    }

    override fun deviceSupported(device: Gpu): Boolean {
        return checkPhysicalDeviceSupportBy(device)
    }

    override fun render(framebufferIndex: Int): CommandBuffer {
        // Seconds since start from the Time service, passed to the renderer with the frame.
        val time: Float = globalService<Time>().sinceStart
        // Instance data for this framebuffer is prepared before the renderer updates and records
        // work for the same index.
        voxelInstances.prepareFrame(framebufferIndex)
        voxelRenderer.setCamera(framebufferIndex, camera)
        voxelRenderer.setSkybox(framebufferIndex, skybox)
        voxelRenderer.setParameters(framebufferIndex, renderParameters)
        voxelRenderer.update(framebufferIndex)
        // The returned command buffer is the caller's to submit for this framebuffer.
        return voxelRenderer.render(framebufferIndex, time)
    }

    override fun set(camera: CameraStruct) {
        // The struct is stored as given. Changes show up only when the next render call hands it
        // to the renderer.
        this.camera = camera
    }

    override fun set(skybox: SkyboxStruct) {
        this.skybox = skybox
    }

    override fun set(renderParameters: RenderParametersStruct) {
        this.renderParameters = renderParameters
    }

    override fun add(instance: VoxelInstanceStruct): VoxelInstanceId {
        // The returned id is the handle for a later remove.
        return voxelInstances.add(instance)
    }

    override fun remove(id: VoxelInstanceId) {
        voxelInstances.remove(id)
    }

    override fun load(model: VoxelModelStruct): VoxelModelId {
        return voxelModels.load(model)
    }

    override fun reload(id: VoxelModelId, model: VoxelModelStruct) {
        voxelModels.reload(id, model)
    }

    override fun unload(model: VoxelModelStruct) {
        TODO("Not yet implemented")
    }

    override fun load(palette: List<VoxelMaterial>): VoxelPaletteId {
        return voxelPalettes.load(palette)
    }

    override fun reload(id: VoxelPaletteId, palette: List<VoxelMaterial>) {
        voxelPalettes.reload(id, palette)
    }

    override fun unload(palette: List<VoxelMaterial>) {
        TODO("Not yet implemented")
    }

    override fun destroy() {
        // The renderer goes first, since it was built from the model and instance stores. RtBom is
        // torn down before those stores.
        voxelRenderer.destroy()
        RtBom.destroyRaytracingBom()
        voxelInstances.destroy()
        voxelModels.destroy()
    }

    // Loads a single-voxel model with a grey material and places it below the origin.
    private fun setupDefaultScene() {
        // One 1×1×1 model holding a single all-zero UByte4 voxel.
        val model = load(VoxelModelStruct(
            size = UByte3(1u, 1u, 1u),
            voxels = arrayOf(UByte4(0u, 0u, 0u, 0u))
        ))
        // One-entry palette: mid-grey, no emission, roughness 0.5.
        val material = load(listOf(
            VoxelMaterial(
                color = Float3(.5f, .5f, .5f),
                emissive = 0f,
                roughness = .5f,
            ),
        ))
        // Identity times the translation is just the translation, so the instance sits 8 units
        // down the y axis, at (0, -8, 0).
        add(VoxelInstanceStruct(
            model,
            material,
            Mat4.identity() * translation(Float3(0f, -8f, 0f)),
            0,
        ))
    }
}
