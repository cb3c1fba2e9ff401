/*
 * Wraps one VMA buffer and its allocation, and tracks whether the memory is currently mapped so
 * that map and unmap calls stay paired. destroy unmaps first when needed, and the memory-type and
 * alignment queries read the allocation's current info from VMA.
 */
package io.landedor.graphics.renderer.vulkan.vma

import io.landedor.graphics.memory.Arena
import io.landedor.graphics.memory.arena
import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocationInfo

public class GpuBuffer(arena: Arena, private val allocator: Long, public val buffer: Long, private val allocation: Long) :
    Arena by arena {
    /**
     * Guards map and unmap: mapping twice, or unmapping while unmapped, fails the check.
     */
    private var mapped: Boolean = false
    public var isHostCoherent: Boolean = false

    /**
     * Maps only for the duration of use and unmaps afterward, so the address must not be kept once
     * use returns.
     */
    public fun map(use: (Long) -> Unit) {
        val address = map()
        use(address)
        unmap()
    }

    public fun map(): Long = arena {
        check(!mapped)
        val address = mallocPointer(1)
        Vma.vmaMapMemory(allocator, allocation, address)
        mapped = true

        address.get(0)
    }

    public fun unmap() {
        check(mapped)
        Vma.vmaUnmapMemory(allocator, allocation)
        mapped = false
    }

    public fun flush(offset: Long, size: Long) {
        Vma.vmaFlushAllocation(allocator, allocation, offset, size)
    }

    public fun getMemoryTypeProperties(): Int {
        return arena {
            val memTypePropertiesBuffer = mallocInt(1)

            val allocationInfo = VmaAllocationInfo.malloc(this)
            Vma.vmaGetAllocationInfo(allocator, allocation, allocationInfo)
            Vma.vmaGetMemoryTypeProperties(allocator, allocationInfo.memoryType(), memTypePropertiesBuffer)

            //Flags MAY be zero
            memTypePropertiesBuffer.get(0)
        }
    }

    public fun destroy() {
        if (mapped) unmap()
        Vma.vmaDestroyBuffer(allocator, buffer, allocation)
    }

    /**
     * Fails unless the allocation's offset in its memory block is a multiple of alignment; for
     * alignment 64, offset 256 passes and offset 100 fails. An alignment of zero throws
     * ArithmeticException.
     */
    public fun checkAlignment(alignment: Long): Unit = arena {
        val allocationInfo = VmaAllocationInfo.malloc(this)
        Vma.vmaGetAllocationInfo(allocator, allocation, allocationInfo)
        check(allocationInfo.offset() % alignment == 0L) {
            "Illegal offset alignment: ${allocationInfo.offset()}"
        }
    }

}
