/*
 * Holds the renderer's sampling, bounce and anti-aliasing settings as a serializable scene
 * component, delegates Content members to the wrapped content, and turns the settings into a
 * RenderParametersStruct through getStruct.
 */
package io.landedor.graphics.voxels.components

import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Component
import kotlinx.serialization.Serializable

/**
 * RenderParameters is used to define the render engine's parameters.
 */
@Serializable
class RenderParameters(
    private val content: Content,
    var minSamples: Int = 10,
    var maxSamples: Int = 25,
    var goalDeviation: Float = 0.1f,
    var bounces: Int = 3,
    var antiAliasing: Float = 1.1f,
    var useTimeAsRandomSeed: Boolean = false
) : Component, Content by content {

    /**
     * The seed is the given time only when useTimeAsRandomSeed is set, otherwise a fixed 1f, so
     * time 3.5 yields 3.5 or 1.
     */
    fun getStruct(time: Float): RenderParametersStruct = RenderParametersStruct(
        minSamples,
        maxSamples,
        goalDeviation,
        bounces,
        antiAliasing,
        if(useTimeAsRandomSeed) time else 1f
    )

}
