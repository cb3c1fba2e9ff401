/*
 * Keeps a Realm database in the project's index directory that maps content ids and keys to
 * project-relative file paths. Incoming paths are converted with project.relativePathToContent
 * before querying. Tree queries match stored paths by prefix, so a directory entry and everything
 * beneath it can be read or deleted together. Writes run in suspending index.write transactions,
 * while reads query the open realm directly. The realm opens on construction and stays open until
 * close.
 */
package io.landedor.features.content

import io.realm.kotlin.MutableRealm
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.TypedRealm
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.RealmQuery
import io.landedor.core.Project
import io.landedor.core.filesystem.FilePrimitive
import java.nio.file.Path
import kotlinx.io.files.SystemPathSeparator

class ContentIndex(private val project: Project) {
    private val index = Realm.open(indexConfiguration())

    suspend fun update(id: String, key: String?, toImport: FilePrimitive) {
        writeIndex(id, key, toImport)
    }

    fun getById(id: String): RealmContent? {
        val query = queryById(index, id)
        return query.first().find()
    }

    fun getByKey(key: String): RealmContent? {
        val query = queryByKey(index, key)
        return query.first().find()
    }

    fun getAll(): List<RealmContent> {
        val query = index.query<RealmContent>()
        return query.find()
    }

    /**
     * Descendants come first and the entry at the path itself is appended last. For example, with
     * docs, docs/a.md and docs2/x stored, docs yields [docs/a.md, docs], since the trailing
     * separator keeps docs2 out.
     */
    fun getByPath(path: Path): List<RealmContent> {
        val relativePath = relativize(path)
        val query = queryByPath(index, relativePath)

        val item = query.first().find()
        val items = queryTree(index, relativePath).find()

        if (item != null) {
            return items + item
        }

        return items
    }

    /**
     * True when the same id is also stored under some other path, meaning two files claim one id.
     */
    fun hasDuplicates(id: String, path: Path): Boolean {
        val relativePath = relativize(path).toString()
        val query = index.query<RealmContent>("id = $0 AND path != $1", id, relativePath)
        return query.find().any()
    }

    /**
     * An id that is not indexed yet always needs import; otherwise the stored entry decides by
     * comparing itself with the file.
     */
    fun needsImport(id: String, file: FilePrimitive) = getById(id)?.needsImport(file) ?: true

    /**
     * Each orphan is deleted in its own transaction through remove, which also drops its
     * descendants.
     */
    suspend fun removeOrphans() {
        getAll()
            .filter(::isOrphanIndex)
            .forEach { remove(it.id) }
    }

    /**
     * Children are found by the prefix of the stored path, which is already relative, so it is not
     * relativized again; they are deleted together with the entry in one transaction.
     */
    suspend fun remove(id: String) {
        index.write {
            val item = queryById(this, id).first().find()

            if (item != null) {
                delete(queryTree(this, Path.of(item.path)))
                delete(item)
            }
        }
    }

    /**
     * Deletes entries at this path whose id differs, keeping the one with the given id.
     */
    suspend fun removeDuplicates(id: String, path: Path) {
        val relativePath = relativize(path)

        index.write {
            delete(queryDuplicates(this, id, relativePath))
        }
    }

    /**
     * Deletes the entry at the path and every entry beneath it in a single transaction.
     */
    suspend fun removeTreeByPath(path: Path) {
        val relativePath = relativize(path)

        index.write {
            delete(queryByPath(this, relativePath))
            delete(queryTree(this, relativePath))
        }
    }

    fun close() {
        index.close()
    }

    /**
     * An unknown id inserts a new entry, and a missing key is replaced by an empty one. A known id
     * updates the managed object in place inside the transaction.
     */
    private suspend fun writeIndex(id: String, key: String?, toImport: FilePrimitive) = index.write {
        val query = queryById(this, id)
        val item = query.first().find()

        if (item == null) {
            createNewContent(this, id, key ?: "", toImport)
        } else {
            updateContent(item, toImport)
        }
    }

    private fun createNewContent(realm: MutableRealm, id: String, key: String, toImport: FilePrimitive): RealmContent {
        val newContent = content(id, key, project, toImport)
        realm.copyToRealm(newContent)

        return newContent
    }

    /**
     * needsImport is read before update so the returned value reflects the entry's state before
     * this change; null means nothing differed.
     */
    private fun updateContent(content: RealmContent, toImport: FilePrimitive): RealmContent? {
        val needsImport = content.needsImport(toImport)
        content.update(project, toImport)

        return if (needsImport) content else null
    }

    private fun indexConfiguration() = RealmConfiguration
        .Builder(setOf(RealmContent::class))
        .directory(project.index.toString())
        .build()

    private fun queryById(realm: TypedRealm, id: String): RealmQuery<RealmContent> = realm
        .query<RealmContent>("id = $0", id)

    private fun queryByKey(realm: TypedRealm, key: String): RealmQuery<RealmContent> = realm
        .query<RealmContent>("key = $0", key)

    private fun queryByPath(realm: TypedRealm, path: Path): RealmQuery<RealmContent> = realm
        .query<RealmContent>("path = $0", path.toString())

    // Matches every entry stored below the given path, excluding the path itself.
    private fun queryTree(realm: TypedRealm, path: Path): RealmQuery<RealmContent> = realm
        .query<RealmContent>("path BEGINSWITH $0", "$path$SystemPathSeparator")

    private fun queryDuplicates(realm: TypedRealm, id: String, path: Path): RealmQuery<RealmContent> = realm
        .query<RealmContent>("id != $0 AND path = $1", id, path.toString())

    /**
     * An entry is orphaned when its content is gone from the project or its metadata id no longer
     * matches.
     */
    private fun isOrphanIndex(content: RealmContent) = !content.contentExistsIn(project) || !metaIdMatches(content)

    /**
     * A null result from toMetaIn never equals the non-null id, so such entries count as orphans.
     */
    private fun metaIdMatches(content: RealmContent): Boolean {
        val metadata = content.toMetaIn(project)
        return metadata?.id == content.id
    }

    private fun relativize(path: Path) = project.relativePathToContent(path)
}
