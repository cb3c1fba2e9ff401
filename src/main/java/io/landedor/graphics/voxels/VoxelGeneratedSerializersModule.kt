/*
 * Registers Voxel as a polymorphic subclass of Content, so kotlinx.serialization can encode and
 * decode Voxel values held in Content-typed properties.
 */
package io.landedor.graphics.voxels

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.voxels.components.Voxel
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * [ContentSerializersModule] used to subclass [Content] with [Voxel].
 */
class VoxelGeneratedSerializersModule : ContentSerializersModule {

    /**
     * A getter, so each read builds a new SerializersModule.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Voxel::class, Voxel.serializer())
            }
        }
}
