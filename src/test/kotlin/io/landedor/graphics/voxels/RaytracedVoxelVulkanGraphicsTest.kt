/*
 * Renders a small red cube with the raytraced voxel extension and checks the result on screen with
 * a Robot. Sky colour is expected near the top left and red where the cube lies. The model,
 * palette, instance, camera and render parameters are all set before any frame runs. Two frames
 * are drawn and the window is given time to show before sampling. Then more instances than the
 * limit are added, and frames must still succeed.
 */
package io.landedor.graphics.voxels

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.scale
import dev.romainguy.kotlin.math.translation
import io.landedor.EngineTime
import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.graphics.VulkanGraphics
import io.landedor.graphics.voxels.components.CameraStruct
import io.landedor.graphics.voxels.components.RenderParametersStruct
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import io.landedor.graphics.voxels.structs.VoxelModelStruct
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW.glfwGetWindowPos
import java.awt.Color
import java.awt.Robot
import kotlin.test.assertTrue

class RaytracedVoxelVulkanGraphicsTest {

    @Test
    fun `a model of the second palette is ray traced in front of the sky`() {
        globalService<Time>(EngineTime())
        val voxels = RaytracedVoxelVulkanGraphics()
        val graphics = VulkanGraphics(listOf(voxels))
        try {
            // Eight voxels fill the 2x2x2 model. Bits 0, 1 and 2 of the index give x, y and z, so
            // index 5 becomes (1, 0, 1), and every voxel uses palette entry 1.
            val cube = voxels.load(VoxelModelStruct(
                UByte3(2u, 2u, 2u),
                Array(8) { UByte4((it and 1).toUByte(), (it shr 1 and 1).toUByte(), (it shr 2).toUByte(), 1u) }
            ))
            // Entry 1 is red, so every voxel of the cube draws red.
            val red = voxels.load(listOf(VoxelMaterial(), VoxelMaterial(color = Float3(1f, 0f, 0f))))
            // The identity camera sends rays along +z from x, y in -1..1; the cube, two voxels wide
            // and scaled by a quarter, covers 0.25..0.75 on x and y, the lower right of the window.
            voxels.add(VoxelInstanceStruct(cube, red, translation(Float3(0.5f, 0.5f, 5f)) * scale(Float3(0.25f)), 0))
            // Only z is stretched, by 10; x and y keep their -1..1 range.
            voxels.set(CameraStruct().apply { inverseProjectionView = scale(Float3(1f, 1f, 10f)) })
            voxels.set(RenderParametersStruct(1, 1, 1f, 0, 0f))

            repeat(2) {
                assertTrue(graphics.beginFrame())
                graphics.endFrame()
            }
            Thread.sleep(500)

            val x = IntArray(1)
            val y = IntArray(1)
            // GLFW writes the window's screen position into the one-element arrays, which Robot
            // needs as its pixel origin.
            glfwGetWindowPos(graphics.window.id, x, y)
            val size = graphics.pixelSize
            val robot = Robot()
            // One tenth in from the top left lies outside the cube. Three quarters in maps to 0.5
            // on both axes, which falls inside 0.25..0.75.
            val sky = Color(robot.getPixelColor(x[0] + size.x / 10, y[0] + size.y / 10).rgb)
            val model = Color(robot.getPixelColor(x[0] + size.x * 3 / 4, y[0] + size.y * 3 / 4).rgb)

            // Sky is judged by blue over red, and the model by red at least twice both green and
            // blue.
            assertTrue(sky.blue > sky.red, "sky $sky")
            assertTrue(model.red > 2 * model.blue && model.red > 2 * model.green, "model $model, sky $sky")

            // Instances past the limit, out of view, wait for a slot; the frames go on.
            repeat(MAX_VOXEL_INSTANCES) { voxels.add(VoxelInstanceStruct(cube, red, translation(Float3(100f, 0f, 5f)), 0)) }
            repeat(2) {
                assertTrue(graphics.beginFrame())
                graphics.endFrame()
            }
        } finally {
            graphics.stop()
        }
    }
}
