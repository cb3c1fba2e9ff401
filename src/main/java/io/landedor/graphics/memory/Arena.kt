package io.landedor.graphics.memory

import org.lwjgl.system.MemoryStack

/**
 * Arena allocator.
 */
interface Arena {

    /**
     * Stack whose frames this arena allocates from.
     */
    val stack: MemoryStack

    /**
     * Runs in the current frame without pushing, so allocations outlive the call.
     */
    fun <T> keep(arenaUse: MemoryStack.(MemoryStack) -> T): T

}
