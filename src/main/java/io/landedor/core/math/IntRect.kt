package io.landedor.core.math

/**
 * An integer rectangle from its [min] corner to its [max] corner.
 */
data class IntRect(val min: Int2, val max: Int2)
