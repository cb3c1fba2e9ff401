/*
 * Wraps a Vulkan shader module built from SPIR-V bytes. The constructor copies the byte array into
 * off-heap memory and creates the module from that copy. It then frees the copy right away,
 * because Vulkan does not keep the code after vkCreateShaderModule returns. destroy releases the
 * module.
 */
package io.landedor.graphics.renderer.pipelines

import io.landedor.graphics.renderer.support.check
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.*
import org.lwjgl.vulkan.VK13.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkShaderModuleCreateInfo
import java.nio.ByteBuffer

class Shader(stack: MemoryStack, private val vulkanDevice: VkDevice, code: ByteArray) {

    val vulkanShader = create(stack, code)

    private fun create(stack: MemoryStack, code: ByteArray): Long {
        val codeBuffer = createBuffer(code)
        val shaderModule = createShaderModule(stack, shaderModuleCreateInfo(stack, codeBuffer))

        memFree(codeBuffer)
        return shaderModule
    }

    fun destroy() {
        vkDestroyShaderModule(vulkanDevice, vulkanShader, null)
    }

    private fun createShaderModule(stack: MemoryStack, createInfo: VkShaderModuleCreateInfo): Long {
        val buffer = stack.mallocLong(1)

        vkCreateShaderModule(vulkanDevice, createInfo, null, buffer).check()

        return buffer.get(0)
    }

    private fun shaderModuleCreateInfo(stack: MemoryStack, codeBuffer: ByteBuffer): VkShaderModuleCreateInfo {
        // malloc leaves the fields uninitialized, so each field the struct needs is set here
        // explicitly.
        return VkShaderModuleCreateInfo.malloc(stack)
                .`sType$Default`()
                .pNext(NULL)
                .flags(0)
                .pCode(codeBuffer)
    }

    private fun createBuffer(bytes: ByteArray): ByteBuffer {
        // memAlloc returns off-heap memory that the garbage collector does not track, so create
        // pairs it with memFree. flip resets the position to 0, so pCode sees every byte and
        // codeSize equals bytes.size.
        val buffer = memAlloc(bytes.size).put(bytes)
        buffer.flip()

        return buffer
    }

}
