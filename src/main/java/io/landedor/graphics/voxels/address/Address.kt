/*
 * Resolves a Vulkan buffer handle to its device address, checks that the address meets a required
 * alignment, and wraps it in a VkDeviceOrHostAddressConstKHR. deviceOrHostAddressConst delegates
 * to bufferAddress, which runs the query inside a temporary stack frame.
 */
package io.landedor.graphics.voxels.address

import io.landedor.core.debug
import io.landedor.graphics.memory.Arena
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.voxels.vulkan.getBufferDeviceAddress
import org.lwjgl.system.Pointer
import org.lwjgl.vulkan.VkBufferDeviceAddressInfo
import org.lwjgl.vulkan.VkDeviceOrHostAddressConstKHR

fun Arena.deviceOrHostAddressConst(device: Device, buffer: Long, alignment: Long): VkDeviceOrHostAddressConstKHR = keep {
    val address = VkDeviceOrHostAddressConstKHR.malloc(this)
    address.deviceAddress(bufferAddress(device, buffer, alignment))
}

fun Arena.bufferAddress(device: Device, buffer: Long, alignment: Long): Long {
    // Values allocated on the arena's temporary stack must not escape as pointers.
    debug {
        check(!Pointer::class.java.isAssignableFrom(Long::class.java)) {
            "An arena cannot return a pointer."}
    }
    // The info struct lives only on this pushed frame, and use pops it on return, so only the
    // plain Long leaves the block.
    return stack.push().use { s ->
        val info = VkBufferDeviceAddressInfo.calloc(s).`sType$Default`()
        info.buffer(buffer)
        val address = device.getBufferDeviceAddress(info)
        // With alignment 256, address 0x1000 passes but 0x1010 throws IllegalStateException;
        // alignment 0 makes the remainder throw ArithmeticException.
        check(address % alignment == 0L)
        address
    }
}
