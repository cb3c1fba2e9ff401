package io.landedor.graphics

import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkWriteDescriptorSet

/**
 * A [GlobalDescriptorProvider] is responsible for handling descriptor sets that
 * are not affected by frame rendering. They are therefore initialized with a single
 * set of writes for all frames.
 */
interface GlobalDescriptorProvider : DescriptorProvider {
    /**
     * Takes no frame count, because a single set serves every frame.
     */
    fun poolSizes(): List<VkDescriptorPoolSize>

    fun initialize(descriptorSet: Long): List<VkWriteDescriptorSet>
}
