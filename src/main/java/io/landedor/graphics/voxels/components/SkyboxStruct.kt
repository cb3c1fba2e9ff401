/*
 * Holds mutable sky-lighting settings for the voxel renderer: a two-colour sky gradient, a sun and
 * an ambient term, each with a colour and an emission strength, with defaults.
 */
package io.landedor.graphics.voxels.components

import dev.romainguy.kotlin.math.Float3
import kotlin.math.sqrt

/**
 * The default sunlightDirection is a unit vector, (0, 0.707, 0.707), halfway between the y and z
 * axes; the ambient defaults are zero colour and zero emission.
 */
data class SkyboxStruct(
    var topColor: Float3= Float3(0.8f, 0.8f, 1.0f),
    var bottomColor: Float3= Float3(0.15f, 0.15f, 0.35f),
    var skyEmission: Float = 0.2f,
    var sunlightColor:Float3=Float3(1.0f, 1.0f, 0.9f),
    var sunlightEmission:Float=0.2f,
    var sunlightSharpness: Float=16.0f,
    var sunlightDirection: Float3=Float3(0.0f, 1.0f/(sqrt(2.0f)), 1.0f/(sqrt(2.0f))),
    var ambientColor:Float3=Float3(0.0f, 0.0f, 0.0f),
    var ambientEmission:Float=0.0f
)
