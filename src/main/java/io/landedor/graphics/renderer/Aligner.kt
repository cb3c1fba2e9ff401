/*
 * Queries the device once for the alignment and memory type bits of a vertex-and-index buffer,
 * then rounds sizes or offsets up to that alignment.
 */
package io.landedor.graphics.renderer

import io.landedor.graphics.renderer.specialized.createBuffer
import io.landedor.graphics.renderer.vulkan.Device

import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_INDEX_BUFFER_BIT
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT

class Aligner(stack: MemoryStack, device: Device) {

	companion object {
		private const val USAGE = VK_BUFFER_USAGE_VERTEX_BUFFER_BIT or VK_BUFFER_USAGE_INDEX_BUFFER_BIT
	}

	private val alignment: Long
	private val alignmentMask: Long
	var memoryTypeBits: Int

	init {
		// The buffer exists only so its memory requirements can be read, and it is destroyed at
		// the end of init.
		val witness = device.createBuffer(stack, USAGE, 31)
		val requirements = witness.getMemoryRequirements(stack)
		alignment = requirements.alignment()
		alignmentMask = getAlignmentMask(alignment)
		memoryTypeBits = requirements.memoryTypeBits()
		witness.destroy()
	}

	/**
	 * Rounds up to the next multiple of alignment: with alignment 16, 40 masks to 32, which
	 * differs, so 48 is returned, while 32 stays 32.
	 */
	fun align(num: Long): Long {
		val aligned = num and alignmentMask
		return when (aligned == num) {
			true -> num
			false -> aligned + alignment
		}
	}

	private fun getAlignmentMask(alignment: Long): Long {
		// Vulkan reports alignments as powers of two, so this clears the bits below it: 16 gives a
		// mask ending in 0xFFF0.
		return (alignment - 1).inv()
	}
}
