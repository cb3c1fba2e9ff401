/*
 * Keeps one Vulkan descriptor set holding a variable-length array of combined image samplers, and
 * maps each loaded image, keyed by its hash, to an id whose value is its slot index in that array.
 * Construction creates the pool and the layout, builds a checkerboard placeholder, allocates the
 * set and then writes the placeholder into its own slot. The load, reload and unload methods each
 * end with a single descriptor write to the image's slot, and unload points the slot back at the
 * placeholder. Kotlin runs property initializers and the init block in declaration order, so
 * descriptorSet exists before any write reads it.
 */
package io.landedor.graphics.resources

import io.landedor.graphics.Image
import io.landedor.graphics.ImageId
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.ImageLoader
import io.landedor.graphics.renderer.descriptors.DescriptorPool
import io.landedor.graphics.renderer.descriptors.DescriptorSetLayout
import io.landedor.graphics.renderer.graphics.EngineImage
import io.landedor.graphics.renderer.specialized.createDescriptorPool
import io.landedor.graphics.renderer.specialized.createDescriptorSetLayout
import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_SHADER_STAGE_ALL
import org.lwjgl.vulkan.VK12.VK_DESCRIPTOR_BINDING_PARTIALLY_BOUND_BIT
import org.lwjgl.vulkan.VK12.VK_DESCRIPTOR_BINDING_UPDATE_AFTER_BIND_BIT
import org.lwjgl.vulkan.VK12.VK_DESCRIPTOR_BINDING_VARIABLE_DESCRIPTOR_COUNT_BIT
import org.lwjgl.vulkan.VK12.VK_DESCRIPTOR_POOL_CREATE_UPDATE_AFTER_BIND_BIT
import org.lwjgl.vulkan.VK12.VK_DESCRIPTOR_SET_LAYOUT_CREATE_UPDATE_AFTER_BIND_POOL_BIT
import org.lwjgl.vulkan.VkDescriptorImageInfo
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkDescriptorSetLayoutBindingFlagsCreateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkDescriptorSetVariableDescriptorCountAllocateInfo
import org.lwjgl.vulkan.VkWriteDescriptorSet

/**
 * The Arena interface is delegated to the supplied arena, which makes the keep and arena blocks
 * used below available on this class.
 */
class ImageResources(
    arena: Arena,
    stack: MemoryStack,
    private val device: Device,
    private val imageLoader: ImageLoader,
    private val binding: Int,
    private val maxImageCount: Int,
) : Arena by arena {

    companion object {
        /**
         * Update-after-bind lets slots be rewritten while the set is bound, partially bound lets
         * unwritten slots stay invalid unless a shader uses them, and the variable count lets set
         * allocation choose the real array length.
         */
        const val BINDLESS_FLAGS =
            VK_DESCRIPTOR_BINDING_UPDATE_AFTER_BIND_BIT or
                    VK_DESCRIPTOR_BINDING_PARTIALLY_BOUND_BIT or
                    VK_DESCRIPTOR_BINDING_VARIABLE_DESCRIPTOR_COUNT_BIT
    }

    private val descriptorPool = createDescriptorPool()
    private val descriptorSetLayout = createDescriptorSetLayout()
    private val ids = IdAllocator { ImageId(it) }
    /**
     * Images with equal hashes share one entry and one slot. The placeholder is never stored here.
     */
    private val resourcesByHash = mutableMapOf<Int, EngineImage>()
    private val placeholderId = ids.allocate()
    /**
     * The placeholder is uploaded here, but its descriptor write waits for the init block because
     * writesFrom reads descriptorSet, which is declared below.
     */
    private val placeholder = loadPlaceHolder(stack, placeholderId)

    val descriptorSet = createDescriptorSet(stack)
    val layoutHandle get() = descriptorSetLayout.handle

    init {
        loadIntoEngine(placeholder, placeholderId)
    }

    /**
     * A repeated load of the same hash returns the existing id without uploading again.
     */
    fun load(stack: MemoryStack, image: Image): ImageId =
        resourcesByHash.computeIfAbsent(image.hash) {
            loadResource(stack, image)
        }.resourceId

    /**
     * Does nothing for an unknown hash. The old resourceId is kept, so shaders indexing that slot
     * pick up the new pixels without any id change.
     */
    fun reload(stack: MemoryStack, image: Image) {
        val oldImage = resourcesByHash[image.hash]
        if (oldImage != null) {
            val newImage = reloadResource(stack, oldImage, image)
            resourcesByHash[image.hash] = newImage
        }
    }

    /**
     * The slot is rewritten to the placeholder before its id is released, so a later allocate that
     * reuses the id finds a valid descriptor.
     */
    fun unload(stack: MemoryStack, image: Image){
        val oldImage = resourcesByHash[image.hash]
        if (oldImage != null) {
            unloadResource(oldImage)
            resourcesByHash.remove(image.hash)
            ids.release(oldImage.resourceId)
        }
    }

    /**
     * The placeholder is destroyed separately because it is not in resourcesByHash. The layout and
     * pool are destroyed only after the images.
     */
    fun destroy() {
        placeholder.destroy()

        for (image in resourcesByHash.values) {
            image.destroy()
        }

        descriptorSetLayout.destroy()
        descriptorPool.destroy()
    }

    private fun loadResource(stack: MemoryStack, image: Image): EngineImage {
        val resourceId = ids.allocate()
        val engineImage = imageLoader.load(stack, resourceId, image.width, image.height, image.bytes)
        loadIntoEngine(engineImage, resourceId)
        return engineImage
    }

    private fun reloadResource(stack: MemoryStack, engineImage: EngineImage, image: Image): EngineImage {
        val resourceId = engineImage.resourceId
        engineImage.destroy()
        val newImage = imageLoader.load(stack, resourceId, image.width, image.height, image.bytes)
        loadIntoEngine(newImage, resourceId)
        return newImage
    }

    private fun unloadResource(image: EngineImage) {
        imageLoader.unload(image)

        val imageInfos = imageInfosFrom(placeholder)
        val writes = writesFrom(image.resourceId.value, imageInfos)

        device.updateDescriptorSets(writes)
    }

    private fun loadIntoEngine(engineImage: EngineImage, resourceId: ImageId) {
        val imageInfos = imageInfosFrom(engineImage)
        val writes = writesFrom(resourceId.value, imageInfos)

        device.updateDescriptorSets(writes)
    }

    private fun createDescriptorPool(): DescriptorPool = arena {
        val poolSizes = poolSizes(maxImageCount)
        val poolInfo = poolInfo(maxImageCount, poolSizes)

        device.createDescriptorPool(poolInfo)
    }

    private fun createDescriptorSetLayout(): DescriptorSetLayout {
        val binding = createBinding()
        val extendedInfo = extendedCreationInfo()
        val layoutInfo = creationInfo(binding, extendedInfo)

        return device.createDescriptorSetLayout(layoutInfo)
    }

    /**
     * The variable count is maxImageCount - 1, while the layout's upper bound is maxImageCount.
     * For example, 8 gives a set with 7 descriptors, indices 0 to 6.
     */
    private fun createDescriptorSet(stack: MemoryStack): Long {
        val countInfo = createCountInfo(stack, maxImageCount - 1)
        return descriptorPool.allocateDescriptorSets(listOf(descriptorSetLayout), countInfo)
    }

    private fun createCountInfo(stack: MemoryStack, bindingCount: Int): VkDescriptorSetVariableDescriptorCountAllocateInfo {
        return VkDescriptorSetVariableDescriptorCountAllocateInfo.calloc(stack)
            .`sType$Default`()
            .pDescriptorCounts(stack.ints(bindingCount))
    }

    /**
     * There is a single binding, and its descriptorCount is the upper bound that the variable
     * count at allocation may not exceed.
     */
    private fun createBinding(): VkDescriptorSetLayoutBinding.Buffer = keep {
        VkDescriptorSetLayoutBinding.calloc(1, this).also {
            BufferInitializer(it).at(0) {
                descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                descriptorCount(maxImageCount)
                binding(this@ImageResources.binding)
                stageFlags(VK_SHADER_STAGE_ALL)
                pImmutableSamplers(null)
            }
        }
    }

    /**
     * There is one flags entry because the layout has exactly one binding, and bindingCount must
     * match.
     */
    private fun extendedCreationInfo(): VkDescriptorSetLayoutBindingFlagsCreateInfo = keep {
        VkDescriptorSetLayoutBindingFlagsCreateInfo.calloc(this).apply {
            `sType$Default`()
            bindingCount(1)
            pBindingFlags(this@keep.ints(BINDLESS_FLAGS))
        }
    }

    private fun creationInfo(
        binding: VkDescriptorSetLayoutBinding.Buffer,
        extendedInfo: VkDescriptorSetLayoutBindingFlagsCreateInfo
    ): VkDescriptorSetLayoutCreateInfo = keep {
        // The UPDATE_AFTER_BIND_POOL flag is required because the binding uses update-after-bind,
        // and the pool sets its matching flag in poolInfo.
        VkDescriptorSetLayoutCreateInfo.calloc(this).apply {
            `sType$Default`()
            pBindings(binding)
            flags(VK_DESCRIPTOR_SET_LAYOUT_CREATE_UPDATE_AFTER_BIND_POOL_BIT)
            pNext(extendedInfo)
        }
    }

    private fun poolSizes(maxTextureCount: Int): VkDescriptorPoolSize.Buffer = keep {
        VkDescriptorPoolSize.calloc(1, this).also {
            BufferInitializer(it).at(0) {
                type(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                descriptorCount(maxTextureCount)
            }
        }
    }

    private fun poolInfo(
        maxTextureCount: Int,
        poolSizes: VkDescriptorPoolSize.Buffer
    ): VkDescriptorPoolCreateInfo = keep {
        // maxSets allows maxTextureCount sets, although createDescriptorSet allocates only one.
        VkDescriptorPoolCreateInfo.calloc(this).apply {
            `sType$Default`()
            flags(VK_DESCRIPTOR_POOL_CREATE_UPDATE_AFTER_BIND_BIT)
            maxSets(maxTextureCount)
            pPoolSizes(poolSizes)
        }
    }

    /**
     * The sampler and view come from the engine image. The layout is declared shader-read-only, so
     * the image is expected to be in that layout when sampled.
     */
    private fun imageInfosFrom(image: EngineImage) = keep {
        VkDescriptorImageInfo.calloc(1, this).also {
            BufferInitializer(it).at(0) {
                sampler(image.sampler)
                imageView(image.view)
                imageLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
            }
        }
    }

    /**
     * Writes exactly one descriptor at array element index, which is the ImageId value, so id
     * values double as slot indices.
     */
    private fun writesFrom(index: Int, imageInfo: VkDescriptorImageInfo.Buffer) = keep {
        VkWriteDescriptorSet.calloc(1, this).also {
            BufferInitializer(it).at(0) {
                `sType$Default`()
                    .descriptorCount(1)
                    .dstSet(descriptorSet)
                    .dstBinding(binding)
                    .dstArrayElement(index)
                    .descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .pImageInfo(imageInfo)
            }
        }
    }

    // 16x16 grey checkerboard (RGBA) that fills unused descriptor slots
    private fun loadPlaceHolder(stack: MemoryStack, id: ImageId): EngineImage {
        // The pairs are ordered with x outer and y inner. Because the pattern is symmetric,
        // swapping the axes gives the same image. For example, (0,0) has matching parity and is
        // light 160, while (0,1) is dark 80. Alpha is always opaque.
        val colors = cartesian(0 until 16).map { (x, y) ->
            if (parityMatches(x, y)) {
                listOf(160, 160, 160, 255)
            } else {
                listOf(80, 80, 80, 255)
            }
        }

        // 256 pixels of 4 channels give 1024 bytes. toByte keeps the low 8 bits, so 160 becomes
        // -96 as a signed byte with the same bit pattern.
        val pixels = colors.flatten().map { it.toByte() }.toByteArray()

        return imageLoader.load(stack, id, 16, 16, pixels)
    }

    private fun parityMatches(x: Int, y: Int) = parity(x) == parity(y)

    /**
     * The inputs are never negative, so the result is 0 or 1.
     */
    private fun parity(value: Int) = value % 2

    /**
     * For 0 until 16 this yields 16 × 16 = 256 pairs, covering every pixel once.
     */
    private fun cartesian(range: IntRange): List<Pair<Int, Int>> = range.flatMap { x ->
        range.map { y ->
            x to y
        }
    }
}
