/*
 * Allocates Memory blocks through the Device's allocateMemory extension using the property flags
 * fixed at construction, and frees them one by one.
 */
package io.landedor.graphics.renderer.memory

import io.landedor.graphics.renderer.specialized.allocateMemory
import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.system.MemoryStack

class MemoryPool(private val device: Device, private val properties: Int) {

    fun allocateFor(stack: MemoryStack, size: Long, memoryTypeBits: Int): Memory =
        device.allocateMemory(stack, properties, size, memoryTypeBits)

    fun free(memory: Memory) {
        memory.free()
    }

    fun destroy() {
    }
}
