package unnamed

import org.lwjgl.PointerBuffer
import org.lwjgl.system.CustomBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_SUCCESS

object VKUtil {

    /**
     * Throws with [message] and the result code unless [result] is VK_SUCCESS.
     */
    fun _CHECK_(result: Int, message: String) {
        if (result != VK_SUCCESS) {
            throw IllegalStateException("$message: $result")
        }
    }

    /**
     * One pointer per element of [buffer], from its position to its limit, as Vulkan takes arrays of
     * pointers to structs (vkCmdBuildAccelerationStructuresKHR's range infos).
     */
    fun pointersOfElements(stack: MemoryStack, buffer: CustomBuffer<*>): PointerBuffer {
        val pointers = stack.mallocPointer(buffer.remaining())
        for (i in buffer.position() until buffer.limit()) {
            pointers.put(buffer.address(i))
        }
        return pointers.flip()
    }
}
