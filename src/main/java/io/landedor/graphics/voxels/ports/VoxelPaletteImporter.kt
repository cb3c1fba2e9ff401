/*
 * Imports vexp files by loading their content through the global ContentEditor service and passing
 * it to the creator as a table.
 */
package io.landedor.graphics.voxels.ports

import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.ContentEditor
import io.landedor.core.filesystem.File
import io.landedor.core.ports.Importer
import io.landedor.core.services.globalService

class VoxelPaletteImporter: Importer {
    /**
     * Looked up once, when the importer is constructed.
     */
    private val utils = globalService<ContentEditor>()

    override val extensions = listOf("vexp")

    override fun import(creator: ContentCreator, file: File) {
        creator.createTable(utils.loadContent(file))
    }
}
