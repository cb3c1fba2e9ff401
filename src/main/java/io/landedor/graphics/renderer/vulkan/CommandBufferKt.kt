@file:JvmName("CommandBufferKt")

package io.landedor.graphics.renderer.vulkan

import io.landedor.core.math.IntRect
import io.landedor.graphics.memory.BufferInitializer
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VkExtent2D
import org.lwjgl.vulkan.VkOffset2D
import org.lwjgl.vulkan.VkRect2D

/**
 * Extent is max minus min. For example, min (10,20) and max (110,70) give offset (10,20) and
 * extent 100x50. The rects are stack memory and are valid while the frame lives.
 */
internal fun List<IntRect>.toVkRects(stack: MemoryStack): VkRect2D.Buffer =
    VkRect2D.calloc(size, stack).also { buffer ->
        val initializer = BufferInitializer(buffer)
        forEachIndexed { index, rect ->
            initializer.at(index) {
                offset(
                    VkOffset2D
                        .calloc(stack)
                        .set(rect.min.x, rect.min.y)
                )
                extent(
                    VkExtent2D
                        .calloc(stack)
                        .set(rect.max.x - rect.min.x, rect.max.y - rect.min.y)
                )
            }
        }
    }
