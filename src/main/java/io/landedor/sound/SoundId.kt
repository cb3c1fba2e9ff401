/*
 * Wraps an integer sound identifier as a type-safe inline value.
 */
package io.landedor.sound

@JvmInline
value class SoundId(val id: Int)
