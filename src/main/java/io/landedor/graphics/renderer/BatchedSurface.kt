/*
 * Holds one surface's draw range shifted into the combined geometry buffers, so its first index
 * and first vertex are absolute, together with its scissor.
 */
package io.landedor.graphics.renderer

import io.landedor.core.math.IntRect
import io.landedor.graphics.geometry.Surface

class BatchedSurface(surface: Surface, firstIndex: Int, firstVertex: Int, val scissor: IntRect) {
	val firstVertex: Int = surface.firstVertex + firstVertex
	val firstIndex: Int = surface.firstIndex + firstIndex
	val count: Int = surface.count
}
