/*
 * Builds and maintains one Vulkan descriptor set per framebuffer from a list of registered
 * providers. Providers are registered first. Setup then combines their pool sizes into one
 * descriptor pool and their bindings into one shared layout, and allocates the sets. After that,
 * initializeDescriptors collects every provider's writes for every framebuffer and sends them in
 * one vkUpdateDescriptorSets call, while update sends single writes later on. Temporary Vulkan
 * structs come from the delegated arena's stack and are released when each pushed frame closes.
 * Calling setup again destroys the previous pool and layout before rebuilding.
 */
package io.landedor.graphics

import io.landedor.core.debug
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.BufferInitializer
import io.landedor.graphics.renderer.descriptors.DescriptorPool
import io.landedor.graphics.renderer.descriptors.DescriptorSetLayout
import io.landedor.graphics.renderer.specialized.createDescriptorPool
import io.landedor.graphics.renderer.specialized.createDescriptorSetLayout
import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.system.Pointer
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkWriteDescriptorSet

/**
 * The arena is delegated so that its stack can be used directly for short-lived native
 * allocations.
 */
class FrameDescriptors(
    arena: Arena,
    private val device: Device,
) : Arena by arena {
    /**
     * Listed in registration order, which sets the order of bindings, pool sizes and writes.
     */
    private val descriptorProviders = mutableListOf<FrameDescriptorProvider>()

    lateinit var layout: DescriptorSetLayout

    /**
     * Stays null until the first setup; destroyPool treats a non-null value as proof that a pool
     * and layout exist.
     */
    var descriptorSets: LongArray? = null

    private lateinit var pool: DescriptorPool

    /**
     * New providers only affect the pool and layout on the next setup call, and a provider
     * registered twice contributes twice.
     */
    fun register(toRegister: List<FrameDescriptorProvider>) {
        descriptorProviders += toRegister
    }

    fun setup(framebufferCount: Int) {
        // Must run before the pool and layout are reassigned; on the first call nothing is
        // destroyed.
        destroyPool()
        // The pool and layout must both exist before sets can be allocated, so this order is
        // required.
        pool = createPool(framebufferCount)
        layout = createLayout()
        descriptorSets = createDescriptorSets(framebufferCount)
    }

    fun initializeDescriptors(framebufferCount: Int) {
        // Memory allocated on the arena stack must not escape the pushed frame.
        debug { check(!Pointer::class.java.isAssignableFrom(Unit::class.java)) { "An arena cannot return a pointer." } }

        stack.push().use { memoryStack ->
            val writes: List<VkWriteDescriptorSet> =
                (0 until framebufferCount)
                    .flatMap { framebufferIndex -> descriptorProviders.map { framebufferIndex to it } }
                    .flatMap { (framebufferIndex, descriptor) ->
                        descriptor.initialize(
                            descriptorSet = descriptorSets!![framebufferIndex],
                            index = framebufferIndex,
                        )
                    }

            val writesBuffer = VkWriteDescriptorSet.calloc(writes.size, memoryStack)
            BufferInitializer(writesBuffer)

            writes.forEach { writesBuffer.put(it) }

            // flip makes only the written entries visible, so the count matches writes.size; null
            // means no descriptor copies are made.
            VK13.vkUpdateDescriptorSets(device.handle, writesBuffer.flip(), null)
        }
    }

    fun update(descriptorUpdate: VkWriteDescriptorSet) {
        debug { check(!Pointer::class.java.isAssignableFrom(Unit::class.java)) { "An arena cannot return a pointer." } }

        stack.push().use { memoryStack ->
            val writeBuffer = VkWriteDescriptorSet.calloc(1, memoryStack)
            BufferInitializer(writeBuffer)

            writeBuffer.put(descriptorUpdate)

            VK13.vkUpdateDescriptorSets(device.handle, writeBuffer.flip(), null)
        }
    }

    /**
     * setup must have run first, because the lateinit pool and layout would otherwise throw.
     */
    fun destroy() {
        pool.destroy()
        layout.destroy()
    }

    private fun createLayout(): DescriptorSetLayout {
        debug {
            check(!Pointer::class.java.isAssignableFrom(DescriptorSetLayout::class.java)) { "An arena cannot return a pointer." }
        }

        return stack.push().use { memoryStack ->
            val bindingList = descriptorProviders.flatMap { it.bindings }

            val bindings = VkDescriptorSetLayoutBinding.calloc(bindingList.size, memoryStack)
            BufferInitializer(bindings)

            bindingList.forEach { bindings.put(it) }
            bindings.flip()

            val info =
                VkDescriptorSetLayoutCreateInfo
                    .calloc(memoryStack)
                    .`sType$Default`()
                    .pBindings(bindings)

            device.createDescriptorSetLayout(info)
        }
    }

    private fun createPool(count: Int): DescriptorPool {
        debug { check(!Pointer::class.java.isAssignableFrom(DescriptorPool::class.java)) { "An arena cannot return a pointer." } }

        return stack.push().use { memoryStack ->
            val poolSizesList = descriptorProviders.flatMap { it.poolSizes(count) }

            val poolSizes = VkDescriptorPoolSize.calloc(poolSizesList.size, memoryStack)
            BufferInitializer(poolSizes)

            poolSizesList.forEach { poolSizes.put(it) }
            poolSizes.flip()

            val info =
                VkDescriptorPoolCreateInfo
                    .calloc(memoryStack)
                    .`sType$Default`()
                    .pPoolSizes(poolSizes)
                    .maxSets(count)

            device.createDescriptorPool(info)
        }
    }

    private fun createDescriptorSets(count: Int): LongArray {
        debug { check(!Pointer::class.java.isAssignableFrom(LongArray::class.java)) { "An arena cannot return a pointer." } }

        return stack.push().use { memoryStack ->
            val layouts = memoryStack.mallocLong(count)

            // Every set uses the same layout, and the descriptor set count is taken from this
            // buffer's length after the flip.
            repeat(count) { layouts.put(layout.handle) }

            layouts.flip()

            val allocateInfo =
                VkDescriptorSetAllocateInfo.calloc(memoryStack)
                    .`sType$Default`()
                    .descriptorPool(pool.handle)
                    .pSetLayouts(layouts)

            device.allocateDescriptorSets(allocateInfo)
        }
    }

    private fun destroyPool() {
        // A non-null descriptorSets shows a previous setup assigned pool and layout; destroying the
        // pool also frees the sets allocated from it.
        descriptorSets?.also {
            // This also destroys the layout, so setup can recreate both without leaking them.
            pool.destroy()
            layout.destroy()
        }
    }
}
