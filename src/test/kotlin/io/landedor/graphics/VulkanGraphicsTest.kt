/*
 * Checks that resizing the window makes VulkanGraphics build a swapchain of the new size. A
 * delegating wrapper around the voxel extension records each viewport size it receives and passes
 * the call on, so the real extension still sets up its swapchain. Two frames are drawn, one before
 * the resize and one after it.
 */
package io.landedor.graphics

import io.landedor.EngineTime
import io.landedor.core.math.Int2
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.graphics.renderer.swapchain.SwapchainBuffer
import io.landedor.graphics.voxels.RaytracedVoxelVulkanGraphics
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW.glfwSetWindowSize
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VulkanGraphicsTest {

    @Test
    fun aResizedWindowGetsANewSwapchainOfItsSize() {
        // A Time service is registered before the graphics is built.
        globalService<Time>(EngineTime())
        val sizes = mutableListOf<Int2>()
        val raytracing = RaytracedVoxelVulkanGraphics()
        // Every member but createSwapchain is delegated unchanged to the raytracing extension.
        val extension = object : VulkanGraphicsExtension by raytracing {
            override fun createSwapchain(framebuffer: Array<SwapchainBuffer>, viewportSize: Int2) {
                sizes += viewportSize
                raytracing.createSwapchain(framebuffer, viewportSize)
            }
        }
        val graphics = VulkanGraphics(listOf(extension))
        try {
            assertTrue(graphics.beginFrame())
            graphics.endFrame()
            // The size changes between frames, so the second beginFrame is expected to create a
            // second swapchain at 320 by 200.
            glfwSetWindowSize(graphics.window.id, 320, 200)

            assertTrue(graphics.beginFrame())
            graphics.endFrame()

            // The first swapchain has the window's starting size of 1280 by 720, and exactly one
            // more follows the resize.
            assertEquals(listOf(Int2(1280, 720), Int2(320, 200)), sizes)
        } finally {
            graphics.stop()
        }
    }
}
