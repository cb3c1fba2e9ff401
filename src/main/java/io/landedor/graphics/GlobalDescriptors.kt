/*
 * Builds and fills the one descriptor set shared by all registered GlobalDescriptorProvider
 * instances. Providers must be registered before setup, because setup sizes the pool from their
 * pool sizes and the layout from their bindings. It then allocates the set and applies every
 * provider's writes in one vkUpdateDescriptorSets call. Temporary Vulkan structs are allocated
 * inside arena scopes, and destroy releases the pool and the layout.
 */
package io.landedor.graphics

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import io.landedor.graphics.renderer.descriptors.DescriptorPool
import io.landedor.graphics.renderer.descriptors.DescriptorSetLayout
import io.landedor.graphics.renderer.specialized.createDescriptorPool
import io.landedor.graphics.renderer.specialized.createDescriptorSetLayout
import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkWriteDescriptorSet

class GlobalDescriptors(arena: Arena, private val device: Device) : Arena by arena {

    /**
     * Read by setup only, so providers registered after setup are not included in the pool, layout
     * or writes.
     */
    private var descriptorProviders = mutableListOf<GlobalDescriptorProvider>()

    lateinit var layout: DescriptorSetLayout
    /**
     * Stays 0 until setup has allocated the set.
     */
    var descriptorSet: Long = 0
    private lateinit var pool: DescriptorPool

    fun register(toRegister: List<GlobalDescriptorProvider>) {
        descriptorProviders.addAll(toRegister)
    }

    fun setup() {
        pool = createPool()
        layout = createLayout()
        descriptorSet = createDescriptorSets()
        // Writes are gathered only after allocation, because each provider needs the new set's
        // handle to target its bindings.
        val writesList = descriptorProviders.flatMap { it.initialize(descriptorSet) }
        arena {
            val writes = VkWriteDescriptorSet.calloc(writesList.size, this)
            // Each put advances the buffer position, and flip then limits the buffer to exactly
            // the writes that were copied in.
            writesList.forEach(writes::put)
            VK10.vkUpdateDescriptorSets(device.handle, writes.flip(), null)
        }
    }

    fun destroy() {
        // Destroying the pool also frees the descriptor set allocated from it.
        pool.destroy()
        layout.destroy()
    }

    private fun createLayout() = arena {
        // The bindings of all providers are merged into one layout, so their binding numbers must
        // not collide.
        val bindingList = descriptorProviders.flatMap { it.bindings }
        val bindings = VkDescriptorSetLayoutBinding.calloc(bindingList.size, this)
        bindingList.forEach(bindings::put)
        bindings.flip()
        val info = VkDescriptorSetLayoutCreateInfo.calloc(this)
            .apply {
                `sType$Default`()
                pBindings(bindings)
            }
        device.createDescriptorSetLayout(info)
    }

    private fun createPool() = arena {
        val poolSizesList = descriptorProviders.flatMap { it.poolSizes() }
        val poolSizes = VkDescriptorPoolSize.calloc(poolSizesList.size, this)
        poolSizesList.forEach(poolSizes::put)
        poolSizes.flip()
        val info = VkDescriptorPoolCreateInfo.calloc(this)
            .apply {
                `sType$Default`()
                pPoolSizes(poolSizes)
                // Only the single global descriptor set is allocated from this pool.
                maxSets(1)
            }
        device.createDescriptorPool(info)
    }

    private fun createDescriptorSets() = arena {
        // A single layout handle means exactly one descriptor set is allocated.
        val layouts = longs(layout.handle)
        val info = VkDescriptorSetAllocateInfo.calloc(this)
            .apply {
                `sType$Default`()
                descriptorPool(pool.handle)
                pSetLayouts(layouts)
            }
        device.allocateDescriptorSets(info)[0]
    }
}
