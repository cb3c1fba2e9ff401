/*
 * Bundles render settings with defaults: sample bounds, deviation goal, bounces, anti-aliasing and
 * seed.
 */
package io.landedor.graphics.voxels.components

/**
 * Only the sample bounds and goal deviation can change after construction.
 */
data class RenderParametersStruct(
    var minSamples: Int = 10,
    var maxSamples: Int = 25,
    var goalDeviation: Float = 0.1f,
    val bounces: Int = 3,
    val antiAliasing: Float = 1.1f,
    val randomSeed: Float = 1.0f
)
