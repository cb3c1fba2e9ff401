package io.landedor.graphics.components

import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.inverse
import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Component
import io.landedor.core.math.toRadians
import io.landedor.graphics.voxels.components.CameraStruct
import kotlin.math.max
import kotlin.math.tan
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The [Camera] component represents a pinhole camera
 * that can be used to project 3d geometric primitives into a 2d surface.
 *
 * The [Camera] maintains a field of view, aspect ratio, and a near and far clipping plane,
 * and produces a projection-view matrix from a transformation matrix.
 */
@Serializable
class Camera internal constructor(
    private val content: Content
) : Component, Content by content {
    /**
     * The horizontal field of view of the camera in degrees.
     */
    var hFov = 90f
    /**
     * The aspect ratio of the camera.
     */
    var aspectRatio = 1.0f
    /**
     * The near clipping plane of the camera.
     */
    var near = 0.001f
    /**
     * The far clipping plane of the camera
     * past which no geometry will be rendered
     * or drawn.
     */
    var far = 1000.0f

    @Transient
    val struct = CameraStruct.create()

    /**
     * Updates the [Camera] to produce a matrix
     * according to this object's transformation
     * matrix.
     */
    fun update(transform: Mat4): Mat4 {
        // Clamped and written back so near stays at least 0.001; at zero the depth row collapses
        // to 0 and all depth is lost.
        near = max(near, 0.001f)
        val view = inverse(transform)
        val m = getProjection() * view

        struct.inverseProjectionView = inverse(m)
        struct.near = near
        struct.far = far

        return m
    }

    private fun getProjection(): Mat4 {
        // triangle orientation fix matrix
        val orientationFix = inverse(
            Mat4.of(
                1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, -1f, 0f,
                0f, 0f, 0f, 1f
            )
        )

        // pinhole camera matrix
        val hCot = 1.0f / aspectRatio
        // With hFov = 90, hTan = 1, so X scales by 1 / aspectRatio and Y by 1.
        val hTan = tan(hFov.toRadians() * 0.5f)

        // After dividing by w = z, depth runs from 0 at z = near to 1 at z = far.
        val projection = Mat4.of(
            hCot / hTan, 0f, 0f, 0f,
            0f, 1 / hTan, 0f, 0f,
            0f, 0f, far / (far - near), (-near * far) / (far - near),
            0f, 0f, 1f, 0f
        )

        // The diagonal matrix is its own inverse; it flips Y and Z before the pinhole projection.
        return projection * orientationFix
    }
}
