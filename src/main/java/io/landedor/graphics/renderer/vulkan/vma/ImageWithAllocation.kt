/*
 * Holds a VMA image with its allocation record and an optional view handle; destroy frees the
 * image and its allocation through the allocator but leaves the view alone.
 */
package io.landedor.graphics.renderer.vulkan.vma

import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocationInfo

public class ImageWithAllocation(
    private val allocator: Long,
    public val image: Long,
    private val allocation: VmaAllocationInfo
) {
    public var view: Long? = null

    public fun attachView(view: Long): ImageWithAllocation = apply { this.view = view }

    public fun destroy() {
        Vma.vmaDestroyImage(allocator, image, allocation.address())
    }
}
