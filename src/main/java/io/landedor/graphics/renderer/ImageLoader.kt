/*
 * Creates sampled Vulkan textures from RGBA pixel bytes by writing them straight into linearly
 * tiled, host-visible image memory. The image, memory, sampler and view are wrapped in an
 * EngineImage. load first checks that the format can be sampled with linear tiling, then
 * createImage allocates, binds, fills and builds the view. unload destroys the result.
 */
package io.landedor.graphics.renderer

import io.landedor.graphics.ImageId
import io.landedor.graphics.importers.toByteBufferAt
import io.landedor.graphics.renderer.graphics.EngineImage
import io.landedor.graphics.renderer.specialized.allocateMemory
import io.landedor.graphics.renderer.specialized.createImage
import io.landedor.graphics.renderer.specialized.createSampler
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.renderer.vulkan.Gpu

import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10

class ImageLoader(
    private val gpu: Gpu,
    private val device: Device,
) {

    fun load(
        stack: MemoryStack,
        id: ImageId,
        width: Int,
        height: Int,
        pixels: ByteArray,
    ): EngineImage = gpu
        .propertiesFor(TEXTURE_FORMAT)
        .let {
            // Fails with IllegalStateException when the device cannot sample this format with
            // linear tiling, which IMAGE_TILING selects.
            check(it.linearTilingFeatures() and VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT != 0) {
                "No support for R8G8B8A8_UNORM as texture image format"
            }
            createImage(stack, id, width, height, pixels)
        }

    fun unload(image: EngineImage) {
        image.destroy()
    }

    private fun createImage(stack: MemoryStack, id: ImageId, width: Int, height: Int, pixels: ByteArray): EngineImage {
        return device
            .createImage(
                stack,
                width,
                height,
                IMAGE_TILING,
                IMAGE_USAGE
            )
            .let {
                // Allocate
                val memoryRequirements = it.memoryRequirements(stack)
                val memory = device.allocateMemory(
                    stack, PROPERTIES, memoryRequirements.size(), memoryRequirements.memoryTypeBits()
                )
                it.bindMemory(memory)

                // The whole allocation is mapped and the pixel bytes are copied from its start.
                // Host-coherent memory makes the write visible without a flush.
                val mappedMemory = memory.map(stack, memoryRequirements.size())
                pixels.toByteBufferAt(mappedMemory)
                memory.unmap()
                val sampler = device.createSampler()
                val view = it.createImageView(stack, TEXTURE_FORMAT)
                EngineImage(
                    device.handle,
                    id,
                    it.vulkanImage,
                    VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    width,
                    height,
                    memory.vulkanMemory,
                    sampler,
                    view
                )

            }
    }

    companion object {
        const val TEXTURE_FORMAT = VK10.VK_FORMAT_R8G8B8A8_UNORM
        /**
         * Linear tiling lets the CPU write pixels directly into the image's mapped memory.
         */
        const val IMAGE_TILING = VK10.VK_IMAGE_TILING_LINEAR
        const val IMAGE_USAGE = VK10.VK_IMAGE_USAGE_SAMPLED_BIT
        /**
         * Host-visible memory is needed so the image memory can be mapped at all.
         */
        const val PROPERTIES = VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT or
                VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
    }
}
