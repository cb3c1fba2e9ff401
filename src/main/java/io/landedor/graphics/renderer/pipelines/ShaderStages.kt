/*
 * Creates two shader modules through device.createShaderModule from the vertex and fragment code
 * of an io.landedor.graphics.Shader, and describes them as two pipeline stages. getStages
 * allocates fresh stage structs on the given stack at each call. It must therefore run in the same
 * stack frame as the pipeline creation that reads them. destroy frees the modules in reverse order
 * of creation.
 */
package io.landedor.graphics.renderer.pipelines

import io.landedor.graphics.renderer.specialized.createShaderModule
import io.landedor.graphics.renderer.vulkan.Device
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo
import java.nio.ByteBuffer

class ShaderStages(
        stack: MemoryStack,
        device: Device,
        shader: io.landedor.graphics.Shader
) {

    private val vertexShader = device.createShaderModule(stack, shader.vertexCode)
    private val fragmentShader = device.createShaderModule(stack, shader.fragmentCode)

    fun destroy() {
        fragmentShader.destroy()
        vertexShader.destroy()
    }

    fun getStages(stack: MemoryStack): VkPipelineShaderStageCreateInfo.Buffer {
        // The entry-point name is a NUL-terminated UTF-8 string on the stack, and both stages
        // share it.
        val main = stack.UTF8("main")
        // calloc zeroes flags, pNext and pSpecializationInfo, so configureStage sets only the
        // rest. Index 0 is the vertex stage and index 1 the fragment stage.
        val shaderStages = VkPipelineShaderStageCreateInfo.calloc(2, stack)

        configureStage(shaderStages.get(0), main, VK_SHADER_STAGE_VERTEX_BIT, vertexShader)
        configureStage(shaderStages.get(1), main, VK_SHADER_STAGE_FRAGMENT_BIT, fragmentShader)

        return shaderStages
    }

    private fun configureStage(
            pipelineShaderStageCreateInfo: VkPipelineShaderStageCreateInfo,
            main: ByteBuffer,
            stage: Int,
            shader: Shader
    ) {
        pipelineShaderStageCreateInfo
                .`sType$Default`()
                .stage(stage)
                .module(shader.vulkanShader)
                .pName(main)
    }

}
