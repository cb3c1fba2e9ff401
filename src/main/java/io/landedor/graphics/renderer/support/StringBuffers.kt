/*
 * Copies strings as ASCII onto the stack and returns a flipped pointer buffer addressing them.
 */
package io.landedor.graphics.renderer.support

import org.lwjgl.PointerBuffer
import org.lwjgl.system.MemoryStack

fun Collection<String>.toBuffer(stack: MemoryStack): PointerBuffer {
    val extensions = stack.mallocPointer(size)

    for (name in this)
        extensions.put(stack.ASCII(name))

    return extensions.flip()
}
