/*
 * Hands out ids, reusing released ones oldest first before making new ones from a rising counter.
 */
package io.landedor.graphics.resources

import kotlin.collections.ArrayDeque

class IdAllocator<T>(private val newId: (Int) -> T) {
    private var next = 0
    private val unused = ArrayDeque<T>()

    fun allocate(): T =
        unused.removeFirstOrNull() ?: newId(next++)

    fun release(id: T) =
        unused.add(id)
}
