/*
 * A serializable scene component that holds attachable voxel model and palette slots and a runtime
 * graphics handle, which register sets and unregister clears back to invalid.
 */
package io.landedor.graphics.voxels.components

import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.scene.Component
import io.landedor.graphics.voxels.contents.VoxelModel
import io.landedor.graphics.voxels.contents.VoxelPalette
import io.landedor.graphics.voxels.structs.VoxelInstanceId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Voxel(
    private val content: Content
) : Component, Content by content {

    /**
     * use() and all other Content members are delegated to the wrapped content.
     */
    val model : MutableContentAttachment<VoxelModel> = use()
    val palette : MutableContentAttachment<VoxelPalette> = use()
    var paletteOffset : Int = 0
    var enabled : Boolean = true

    // Runtime graphics handle; reset to invalid on every load.
    @Transient
    var graphicsId : VoxelInstanceId = VoxelInstanceId.invalid
        private set

    /**
     * Overwrites any previously stored handle without checking it.
     */
    fun register(id: VoxelInstanceId) {
        this.graphicsId = id
    }

    fun unregister() {
        this.graphicsId = VoxelInstanceId.invalid
    }
}
