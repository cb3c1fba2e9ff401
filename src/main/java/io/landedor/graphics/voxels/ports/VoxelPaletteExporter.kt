/*
 * Saves a VoxelPalette as a .vexp file: the content is turned into a table and written by the
 * globally registered ContentEditor.
 */
package io.landedor.graphics.voxels.ports

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.toTable
import io.landedor.core.filesystem.File
import io.landedor.core.ports.Exporter
import io.landedor.core.services.globalService
import io.landedor.graphics.voxels.contents.VoxelPalette

class VoxelPaletteExporter: Exporter {
    /**
     * Resolved when constructed, so ContentEditor must already be registered or the cast throws.
     */
    private val utils = globalService<ContentEditor>()

    override val extension = "vexp"
    override val contentClass = VoxelPalette::class

    override fun export(content: Content, file: File) {
        // The table written here is what VoxelPaletteImporter reads back through loadContent and
        // createTable.
        utils.saveContent(content.toTable(), file)
    }
}
