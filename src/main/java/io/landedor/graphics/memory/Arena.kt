/*
 * Gives stack-backed scopes: arena pushes a frame that is popped when the block exits, while
 * StackArena.keep runs in the current frame, so its allocations outlive the call.
 */
package io.landedor.graphics.memory

import io.landedor.core.debug
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.Pointer

/**
 * Arena allocator.
 */
interface Arena {

    val stack: MemoryStack

    fun <T> keep(arenaUse: MemoryStack.(MemoryStack) -> T): T

}

fun bottomArena(): Arena = StackArena(MemoryStack.stackGet())

/** Runs [arenaUse] in a new frame of this arena's stack. */
inline fun <reified T> Arena.arena(arenaUse: MemoryStack.(MemoryStack) -> T): T {
    // The frame's memory is freed when the block returns, so a returned pointer would dangle.
    debug {
        check(!Pointer::class.java.isAssignableFrom(T::class.java)) {
            "An arena cannot return a pointer."
        }
    }

    return with(stack.push()) {
        use { arenaUse(it, it) }
    }
}
