/*
 * Declares the rendering interface, which exposes output sizes, diagnostics, image loading and
 * draw calls. Every draw overload wraps single values in one-element lists and forwards them to
 * the list-based draw, which implementations provide. Overloads without a scissor pass noScissor.
 */
package io.landedor.graphics

import io.landedor.core.math.Int2
import io.landedor.core.math.IntRect
import io.landedor.graphics.geometry.Geometry

/**
 * A rectangle from Int2.ZERO to Int2.MAX_VALUE, used when the caller gives no scissor.
 */
private val noScissor = IntRect(Int2.ZERO, Int2.MAX_VALUE)

interface Graphics {
    /**
     * Current size of the output image in pixels.
     */
    val pixelSize: Int2

    /**
     * Current size of the output image in virtual pixels.
     */
    val scaledSize: Int2

    // Derived by dividing the physical pixel size by the virtual size.
    val resolutionScale: Int2
        get() = pixelSize / scaledSize

    val diagnostics: GraphicsDiagnostics

    fun load(image: Image): Int
    fun reload(image: Image)
    fun unload(image: Image)

    fun draw(geometry: Geometry, material: Material) =
        draw(geometry, listOf(material), listOf(noScissor))

    fun draw(geometry: Geometry, materials: List<Material>) =
        draw(geometry, materials, listOf(noScissor))

    fun draw(geometry: Geometry, material: Material, scissor: IntRect) =
        draw(geometry, listOf(material), listOf(scissor))

    fun draw(geometry: Geometry, material: Material, scissors: List<IntRect>) =
        draw(geometry, listOf(material), scissors)

    fun draw(geometry: Geometry, materials: List<Material>, scissor: IntRect) =
        draw(geometry, materials, listOf(scissor))

    // The only draw overload without a default body, and the one that every other overload ends up
    // calling.
    fun draw(geometry: Geometry, materials: List<Material>, scissors: List<IntRect>)

    fun changeRenderMode()
}
