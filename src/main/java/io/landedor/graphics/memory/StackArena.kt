package io.landedor.graphics.memory

import org.lwjgl.system.MemoryStack

/** An [Arena] backed by a [MemoryStack]. */
class StackArena(override val stack: MemoryStack) : Arena {

    /**
     * Allocations stay until the enclosing frame is popped.
     */
    override fun <T> keep(arenaUse: MemoryStack.(MemoryStack) -> T): T = arenaUse(stack, stack)

}
