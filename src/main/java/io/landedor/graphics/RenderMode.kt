package io.landedor.graphics

/**
 * Describes the RenderMode.
 */
enum class RenderMode {
    RegularGraphics,
    Raytracing
}
