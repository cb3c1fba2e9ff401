package io.landedor.graphics.memory

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.Struct
import org.lwjgl.system.StructBuffer

/** Runs [action] in a new frame of the thread's memory stack. */
inline fun <R> stack(action: MemoryStack.() -> R): R =
    with(MemoryStack.stackPush()) {
        // use closes the stack, popping the frame even if action throws.
        use { action(it) }
    }

/** Allocates a value with [allocator] and initializes it with [applier]. */
inline fun <T> MemoryStack.alloc(allocator: MemoryStack.() -> T, applier: T.() -> Unit = {}): T {
    // The applier runs on the value before it is returned.
    val o = allocator()
    applier(o)
    return o
}

/** Allocates a struct buffer of [capacity] elements and initializes it through a [BufferInitializer]. */
inline fun <R: Struct<R>, T: StructBuffer<R, *>> MemoryStack.alloc(
    allocator: (Int, MemoryStack) -> T,
    capacity: Int,
    applier: BufferInitializer<R, T>.() -> Unit = {}
): T {
    // The allocator takes the capacity and this stack.
    val buffer = allocator(capacity, this)
    applier(BufferInitializer(buffer))
    return buffer
}
