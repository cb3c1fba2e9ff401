/*
 * Adds per-framebuffer descriptor pool sizing and the writes that fill a given descriptor set at
 * an index.
 */
package io.landedor.graphics

import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkWriteDescriptorSet

interface FrameDescriptorProvider: DescriptorProvider {
    fun poolSizes(framebufferCount: Int): List<VkDescriptorPoolSize>
    fun initialize(descriptorSet: Long, index: Int): List<VkWriteDescriptorSet>
}
