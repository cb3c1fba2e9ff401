/*
 * Keeps an in-memory index of contents by id and by key, fills it on demand from imported tables
 * that the importer locates on disk, and passes saves straight to the importer. A lookup tries the
 * index first unless told to bypass it, then reads the imported file, registers every content in
 * the table, loads them and returns the table's root. Ids received on the reimport channel make
 * already registered contents restore their state from a freshly read table. Both maps are plain
 * mutable maps with no locking in this class.
 */
package io.landedor.features.content

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.restore
import io.landedor.core.contents.snapshot
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.file
import io.landedor.core.textEncoder
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.PolymorphicSerializer
import java.nio.file.Path
import java.util.UUID

class ContentRegistry internal constructor(
    private val importer: ContentImporter,
    private val onContentReimported: Channel<String>,
) {

    private val contentsById = mutableMapOf<String, Content>()
    private val idsByKey = mutableMapOf<String, String>()

    /**
     * This is a live view of the map's values, so it reflects later registrations and clear()
     * without being fetched again.
     */
    val all: Collection<Content> = contentsById.values

    /**
     * The caller's constructor gets a new Instanced EngineContent with a random UUID, and the
     * returned object is indexed by id only, so loadByKey never finds it.
     */
    fun <T : Content> create(
        name: String,
        constructor: (Content) -> T,
    ): T = constructor(
        EngineContent(
            UUID.randomUUID().toString(), name, EngineContent.Creation.Instanced
        )
    ).also(::registerContentById)

    fun save(content: Content) {
        importer.export(content)
    }

    fun save(
        content: Content,
        file: File,
    ) {
        importer.export(content, file)
    }

    fun save(
        content: Content,
        directory: Directory,
    ) {
        importer.export(content, directory)
    }

    fun loadByKey(
        key: String,
        bypassCache: Boolean,
    ): Content = loadByKeyOrNull(key, bypassCache)
        ?: failWithContentByKeyNotFound(key)

    /**
     * With bypassCache set, the table is read and registered again, and the freshly read root is
     * returned. Because registerContentById keeps the first content per id, the index still holds
     * the older objects.
     */
    fun loadByKeyOrNull(
        key: String,
        bypassCache: Boolean,
    ): Content? = when {
        bypassCache -> null
        else -> retrieveRegisteredBy(key)
    } ?: when (val contentTable = tableFromKey(key)) {
        null -> null
        else -> registerTable(contentTable, key)
    }

    fun loadById(
        id: String,
        bypassCache: Boolean,
    ): Content = loadByIdOrNull(id, bypassCache) ?: failWithContentByIdNotFound(id)

    /**
     * This follows the same flow as loadByKeyOrNull, but no key is passed to registerTable, so
     * idsByKey is untouched and a later key lookup still reads from disk.
     */
    fun loadByIdOrNull(
        id: String,
        bypassCache: Boolean,
    ): Content? = when {
        bypassCache -> null
        else -> contentsById[id]
    } ?: when (val contentTable = tableFromId(id)) {
        null -> null
        else -> registerTable(contentTable)
    }

    /**
     * The copy is made by a serialization round trip of the snapshot and gets the given id or a
     * new UUID. If that id is already indexed, the copy is returned but not indexed.
     */
    fun clone(
        toClone: Content,
        id: String?,
    ): Content = textEncoder().decodeFromString(
        PolymorphicSerializer(Content::class),
        toClone.snapshot()
    ).also {
        it.id = id ?: UUID.randomUUID().toString()
        registerContentById(it)
    }

    fun register(
        contentTable: ContentTable,
    ) {
        registerTable(contentTable)
    }

    /**
     * This only forgets the index. Contents already handed out stay alive, and the next lookup
     * rereads their tables.
     */
    fun clear() {
        contentsById.clear()
        idsByKey.clear()
    }

    fun contentCreator(
        id: String,
        path: Path,
    ): EngineContentCreator = EngineContentCreator(id, path)

    // Restores already registered contents from their reimported tables.
    suspend fun notifyReimports() {
        // This suspends until the channel is closed. Ids without an existing imported file are
        // skipped, as are reloaded contents that were never registered, and each registered object
        // keeps its identity because restore runs before reload.
        for (contentId in onContentReimported) {
            tableFromId(contentId)
                ?.contents
                ?.forEach { reloadedContent ->
                    contentsById[
                        reloadedContent.id
                    ]?.also { registered ->
                        registered.restore(reloadedContent)
                        registered.reload()
                    }
                }
        }
    }

    private fun retrieveRegisteredBy(key: String) = idsByKey[key]?.let(contentsById::get)

    /**
     * The importer may report no path for a key, which yields null, and a reported path that does
     * not exist on disk also yields null.
     */
    private fun tableFromKey(key: String): ContentTable? {
        val importedPath = importer.importedPathByKey(key)
        return when (importedPath) {
            null ->
                null

            else -> file(importedPath).run {
                when {
                    exists ->
                        loadImported(this)

                    else ->
                        null
                }
            }
        }
    }

    private fun tableFromId(id: String): ContentTable? {
        val importedPath = importer.importedPathById(id)
        return file(importedPath).run {
            when {
                exists ->
                    loadImported(this)

                else ->
                    null
            }
        }
    }

    private fun registerTable(
        contentTable: ContentTable,
        key: String? = null,
    ): Content {
        // Every content is indexed before any is loaded, so all of the table's ids are present
        // when load runs on each one.
        contentTable.contents.forEach(::registerContentById)
        key?.also {
            idsByKey[key] = contentTable.rootContent.id
        }
        contentTable.contents.forEach(Content::load)
        return contentTable.rootContent
    }

    // The first content registered under an id is kept.
    private fun registerContentById(content: Content) {
        if (!contentsById.containsKey(content.id)) {
            contentsById[content.id] = content
        }
    }

    /**
     * It is typed as Content to fit the elvis in loadById. It throws Error rather than Exception,
     * so catch (e: Exception) does not stop it.
     */
    private fun failWithContentByIdNotFound(id: String): Content = throw Error(
        "Content with id \"$id\" not found."
    )

    private fun failWithContentByKeyNotFound(key: String): Content = throw Error(
        "Content by key \"$key\" not found."
    )

}
