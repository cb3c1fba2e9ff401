/*
 * Exposes the Vulkan descriptor set layout bindings that an implementer contributes.
 */
package io.landedor.graphics

import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding

interface DescriptorProvider {
    val bindings: List<VkDescriptorSetLayoutBinding>
}
