package io.landedor.features.content

import io.github.xn32.json5k.Json5
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dirOrFile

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
