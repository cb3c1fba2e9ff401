/*
 * Counterpart of NodeExporter for vexn files: logs the path, loads the file through the registry's
 * ContentEditor and passes the result to createTable.
 */
package io.landedor.core.ports

import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.ContentEditor
import io.landedor.core.filesystem.File
import io.landedor.core.services.globalService

class NodeImporter: Importer {
    private val contentEditor = globalService<ContentEditor>()

    override val extensions = listOf("vexn")


    override fun import(creator: ContentCreator, file: File) {
        println("Importing Node: ${file.path}")
        creator.createTable(contentEditor.loadContent(file))
    }
}
