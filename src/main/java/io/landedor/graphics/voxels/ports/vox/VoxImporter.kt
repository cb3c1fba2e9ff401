package io.landedor.graphics.voxels.ports.vox

import dev.romainguy.kotlin.math.Float3
import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.create
import io.landedor.core.filesystem.File
import io.landedor.core.math.UByte3
import io.landedor.core.ports.Importer
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.contents.VoxelModel
import io.landedor.graphics.voxels.contents.VoxelPalette
import io.landedor.graphics.voxels.contents.voxelModel
import io.landedor.graphics.voxels.structs.VoxelModelStruct

/**
 * Imports a MagicaVoxel file as a VoxelModel with its VoxelPalette: the first model of the file
 * (its SIZE and XYZI chunks) and the RGBA palette, where colour index i of a voxel is entry i - 1.
 * Without an RGBA chunk the palette keeps its default materials.
 */
class VoxImporter : Importer {
    override val extensions = listOf("vox")

    override fun import(creator: ContentCreator, file: File) {
        val chunks = loadVox(file, file.path.toString()).children
        val size = chunks.filterIsInstance<SizeChunk>().first().dimensions
        val voxels = chunks.filterIsInstance<XYZIChunk>().first().voxels
        val colors = chunks.filterIsInstance<RGBAChunk>().firstOrNull()?.colors

        creator.create<VoxelModel>(file.shortName) {
            val palette = VoxelPalette(this)
            // The 256th entry has no colour index, which runs from 1 to 255.
            colors?.take(255)?.forEachIndexed { index, color ->
                palette.materials[index + 1] = VoxelMaterial(
                    color = Float3(color.x.toFloat() / 255f, color.y.toFloat() / 255f, color.z.toFloat() / 255f)
                )
            }
            voxelModel(
                VoxelModelStruct(UByte3(size.x.toUByte(), size.y.toUByte(), size.z.toUByte()), voxels),
                palette
            )
        }
    }
}
