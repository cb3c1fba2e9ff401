package io.landedor.features.content

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentCreator
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.toTable
import io.landedor.core.decodeFromBinary
import io.landedor.core.encodeToBinary
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.file
import java.nio.file.Path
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
     * The root content takes the imported content's id, so loading by that id finds it.
     */
    override fun createTable(contentTable: ContentTable) {
        contentTable.rootContent.id = id
        file(path).writeBytes(encodeToBinary(contentTable))
    }
}

fun loadImported(file: File): ContentTable = decodeFromBinary(file.readBytes())
