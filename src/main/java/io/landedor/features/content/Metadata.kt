package io.landedor.features.content

import io.github.xn32.json5k.Json5
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dirOrFile
import io.landedor.core.filesystem.file
import java.nio.file.Path
import java.util.UUID

class Metadata internal constructor(private val metaFile: File) {

    val id get() = fields?.id ?: ""
    val key: String? get() = fields?.key

    /**
     * Read once when constructed; recreate() returns a new instance to see the rewritten file.
     */
    private val fields = decode()

    val isValid get() = checkIsValid()

    val isOrphan: Boolean
        get() {
            val path = metaFile.path.toContentPath()
            // Also an orphan when dirOrFile() finds nothing at the content path.
            return path.dirOrFile()?.exists != true
        }

    fun recreate(
        newName: String? = null,
        id: String? = null
    ): Metadata {
        val newId = id ?: createNewId()
        // newName is used only when the file could not be decoded; then key is null, so the name
        // falls back to "".
        val newFields = fields?.with(newId) ?: MetadataFields(newId, newName ?: key.orEmpty())
        val encoded = json.encodeToString(MetadataFields.serializer(), newFields)
        metaFile.writeText(encoded)
        return Metadata(metaFile)
    }

    fun remove() {
        metaFile.delete()
    }

    private fun decode(): MetadataFields? {
        return try {
            json.decodeFromString(MetadataFields.serializer(), metaFile.readText())
        } catch (error: Exception) {
            null
        }
    }

    private fun checkIsValid(): Boolean {
        return fields != null && idIsValid()
    }

    // Checks that the id has the textual UUID layout with hex digits
    private fun idIsValid(): Boolean {
        if (id.length != 36) return false
        if (id[8] != '-' || id[13] != '-' || id[18] != '-' || id[23] != '-') return false
        val hexWithoutDashes = id.replace("-", "").lowercase()
        // After lowercasing, letters up to 'f' are only a–f, so "g" is rejected.
        return hexWithoutDashes.length == 32 && hexWithoutDashes.all { it.isDigit() || (it.isLetter() && it <= 'f') }
    }

    companion object {
        val json = Json5 { prettyPrint = true }
    }
}

const val KOTLIN_EXTENSION = "kt"
const val META_EXTENSION = "meta"

/**
 * The JSON5 fields of a meta file, the same shape the component processor decodes.
 */
typealias MetadataFields = io.landedor.codegen.components.Meta

fun MetadataFields.with(newId: String) = MetadataFields(newId, key)

val Path.isMeta: Boolean get() = toString().endsWith(".$META_EXTENSION")

/**
 * For "a.png.meta" this gives "a.png".
 */
fun Path.toContentPath(): Path = Path.of(toString().removeSuffix(".$META_EXTENSION"))

/**
 * For "a.png" this gives "a.png.meta".
 */
fun Path.toMetaPath(): Path = Path.of("$this.$META_EXTENSION")

fun metaFrom(file: File) = Metadata(file)

fun createNewId() = UUID.randomUUID().toString()

/**
 * Opens the meta beside this path, or writes a new one with [name] as key and [id] (a new one
 * when null) when it is missing or invalid.
 */
fun Path.createOrOpenMetaFor(name: String? = null, id: String? = null): Metadata {
    val meta = metaFrom(file(toMetaPath()))
    return if (meta.isValid) meta else meta.recreate(name, id)
}

/**
 * Runs action with the meta beside this path, if there is one.
 */
inline fun Path.checkMetaFor(action: (Metadata) -> Unit) {
    val metaFile = file(toMetaPath())
    if (metaFile.exists) action(metaFrom(metaFile))
}

/**
 * The first of "name.ext", "name1.ext", "name2.ext", ... that is free in folder; without an
 * extension, the first of "name", "name1", ...
 */
fun nextNameFor(startName: String, extension: String, folder: Directory): String = generateSequence(0) { it + 1 }
    .map { (if (it == 0) startName else "$startName$it") + if (extension.isEmpty()) "" else ".$extension" }
    .first { folder.path.resolve(it).dirOrFile() == null }
