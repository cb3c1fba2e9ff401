/*
 * Describes one interleaved vertex buffer at binding 0: three float position components, two float
 * UV components and four bytes of color per vertex. The input-state struct and its binding and
 * attribute arrays are allocated off-heap during construction, without a stack, so they outlive
 * any stack frame. destroy must be called to free all three.
 */
package io.landedor.graphics.renderer.pipelines

import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo
import org.lwjgl.vulkan.VkVertexInputAttributeDescription
import org.lwjgl.vulkan.VkVertexInputBindingDescription

class VertexFormat {

    companion object {
        const val VERTEX_BUFFER_BIND_ID = 0
        const val FLOAT_SIZE = java.lang.Float.BYTES

        const val POSITION_FIELDS = 3
        const val UV_FIELDS = 2
        /**
         * Counted in bytes, not fields, because the color is four 8-bit channels.
         */
        const val COLOR_SIZE = 4
    }

    /**
     * This initializer also assigns the two lateinit buffers below. They have no initializers of
     * their own, so nothing resets them afterwards.
     */
    val inputState = createPipelineVertexInputStateCreateInfo()

    private lateinit var inputBindings: VkVertexInputBindingDescription.Buffer
    private lateinit var inputAttributes: VkVertexInputAttributeDescription.Buffer

    private fun createPipelineVertexInputStateCreateInfo(): VkPipelineVertexInputStateCreateInfo {
        return VkPipelineVertexInputStateCreateInfo.calloc()
                .`sType$Default`()
                .pNext(NULL).also { info ->
                    inputBindings = createVertexInputBindings().also { info.pVertexBindingDescriptions(it) }
                    inputAttributes = createVertexInputAttributeDescription().also { info.pVertexAttributeDescriptions(it) }
                }
    }

    // Vertex layout: float position, float uv, packed 4-byte color.
    private fun createVertexInputBindings(): VkVertexInputBindingDescription.Buffer {
        return VkVertexInputBindingDescription.calloc(1)
                .binding(VERTEX_BUFFER_BIND_ID)
                .stride((POSITION_FIELDS + UV_FIELDS) * FLOAT_SIZE + COLOR_SIZE)
                .inputRate(VK_VERTEX_INPUT_RATE_VERTEX)
    }

    private fun createVertexInputAttributeDescription(): VkVertexInputAttributeDescription.Buffer {
        val attributes = VkVertexInputAttributeDescription.calloc(3)
        fill(attributes.get(0), 0, VK_FORMAT_R32G32B32_SFLOAT, 0)
        fill(attributes.get(1), 1, VK_FORMAT_R32G32_SFLOAT, POSITION_FIELDS * FLOAT_SIZE)
        // Offsets are 0 for position, 3 * 4 = 12 for UV and (3 + 2) * 4 = 20 for color. Color is
        // read as normalized values from 0 to 1. Locations 0 to 2 must match the vertex shader's
        // inputs.
        fill(attributes.get(2), 2, VK_FORMAT_R8G8B8A8_UNORM, (POSITION_FIELDS + UV_FIELDS) * FLOAT_SIZE)
        return attributes
    }

    private fun fill(description: VkVertexInputAttributeDescription, location: Int, format: Int, offset: Int) {
        description
                .binding(VERTEX_BUFFER_BIND_ID)
                .location(location)
                .format(format)
                .offset(offset)
    }

    fun destroy() {
        // Each of the three structs was allocated by its own calloc, so each needs its own free.
        // After this, inputState must not be used.
        inputState.free()
        inputBindings.free()
        inputAttributes.free()
    }
}
