/*
 * Exports Node content under the vexn extension by converting it with toTable and handing the
 * result and target file to ContentEditor.
 */
package io.landedor.core.ports

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.toTable
import io.landedor.core.filesystem.File
import io.landedor.core.services.globalService

class NodeExporter: Exporter {
    /**
     * Looked up when the exporter is constructed, so a ContentEditor must already be registered by
     * then.
     */
    private val contentEditor = globalService<ContentEditor>()

    override val extension = "vexn"
    override val contentClass = Node::class

    override fun export(content: Content, file: File) {
        contentEditor.saveContent(content.toTable(), file)
    }
}
