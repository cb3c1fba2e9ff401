package io.landedor.features.content

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.toTable
import io.landedor.core.decodeFromBinary
import io.landedor.core.encodeToBinary
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.file
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.reflect.KType

/**
 * Writes what an Importer creates for the content [id] to the imported file at [path], as the
 * binary encoding of its ContentTable.
 */
class EngineContentCreator(
    private val id: String,
    private val path: Path,
) : ContentCreator {

    override fun <T : Content> create(type: KType, name: String, supplier: Content.() -> T) {
        val content = EngineContent(id, name, EngineContent.Creation.Imported).supplier()
        createTable(content.toTable())
    }

    /**
     * The root content takes the imported content's id, so loading by that id finds it. The table
     * is written beside the imported file and moved over it, so the main thread, which reads it on
     * reimports, never sees it half written.
     */
    override fun createTable(contentTable: ContentTable) {
        contentTable.rootContent.id = id
        val written = path.resolveSibling("${path.fileName}.part")
        file(written).writeBytes(encodeToBinary(contentTable))
        Files.move(written, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

fun loadImported(file: File): ContentTable = decodeFromBinary(file.readBytes())
