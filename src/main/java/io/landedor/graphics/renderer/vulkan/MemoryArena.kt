package io.landedor.graphics.renderer.vulkan

/**
 * Marks code whose results live in arena memory and stay valid only while that arena's frame does.
 */
@RequiresOptIn(message = "The result lives in arena memory and is valid only while the arena's frame is.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class MemoryArena
