/*
 * Wraps the integer id the graphics engine assigns to an uploaded image.
 */
package io.landedor.graphics

@JvmInline
value class ImageId(val value: Int)
