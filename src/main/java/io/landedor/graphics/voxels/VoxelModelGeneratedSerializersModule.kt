/*
 * Registers VoxelModel as a polymorphic subclass of Content, so kotlinx.serialization can encode
 * and decode it wherever a Content is expected.
 */
package io.landedor.graphics.voxels

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.voxels.contents.VoxelModel
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class VoxelModelGeneratedSerializersModule : ContentSerializersModule {

    /**
     * The custom getter builds a new module on each access.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(VoxelModel::class, VoxelModel.serializer())
            }
        }

}
