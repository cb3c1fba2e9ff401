/*
 * Lets an initializer block set up a struct buffer's elements in place, by index.
 */
package io.landedor.graphics.memory

import org.lwjgl.system.Struct
import org.lwjgl.system.StructBuffer

class BufferInitializer<R: Struct<R>, T: StructBuffer<R, *>>(val buffer: T) {
    fun at(index: Int, elementInitializer: R.() -> Unit) {
        val struct = buffer[index]
        elementInitializer(struct)
    }
}
