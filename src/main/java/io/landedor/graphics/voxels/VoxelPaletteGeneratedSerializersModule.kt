/*
 * Registers VoxelPalette as a polymorphic subclass of Content, so kotlinx.serialization can encode
 * and decode palettes wherever a Content value is expected.
 */
package io.landedor.graphics.voxels

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.voxels.contents.VoxelPalette
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class VoxelPaletteGeneratedSerializersModule : ContentSerializersModule {

    /**
     * The getter builds a new module each time it is read.
     */
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(VoxelPalette::class, VoxelPalette.serializer())
            }
        }

}
