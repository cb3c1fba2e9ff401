@file:JvmName("DrawBatcherKt")

package io.landedor.graphics.renderer

import org.lwjgl.system.MemoryStack

/**
 * Allocates the struct with the receiver stack, configures it, and returns the configured struct.
 */
private inline fun <T> MemoryStack.alloc(allocator: MemoryStack.() -> T, applier: T.() -> Unit): T =
	allocator().also(applier)
