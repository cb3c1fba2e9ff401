/*
 * Wraps a path as a regular file, with name splitting, UTF-8 reading and whole-file reads and
 * writes. Both write methods create missing parent directories first. They then create or truncate
 * the file, so any existing content is replaced rather than appended to.
 */
package io.landedor.core.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class File(override val path: Path) : FilePrimitive {

    /**
     * For "a.tar.gz" this is "gz", with shortName "a.tar"; a name without a dot has none.
     */
    val extension = name.substringAfterLast(".", "")

    /**
     * With no extension this strips only a trailing dot: "notes" stays "notes", and "notes."
     * becomes "notes".
     */
    val shortName = name.removeSuffix(".$extension")

    override val exists: Boolean
        get() = metadataFrom(path)?.isRegularFile ?: false

    override val lastModified: Long
        get() = metadataFrom(path)?.lastModifiedTime()?.toMillis() ?: 0L

    fun writeText(text: String) {
        path.parent?.let { dir(it).create() }
        Files.writeString(path, text, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    fun writeBytes(bytes: ByteArray) {
        path.parent?.let { dir(it).create() }
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Decodes as UTF-8 whatever the platform default charset is.
     */
    fun readText(): String = Files.readAllBytes(path).toString(StandardCharsets.UTF_8)

    fun readBytes(): ByteArray = Files.readAllBytes(path)

    override fun delete() = Files.delete(path)

    /**
     * exists is checked once, before action runs.
     */
    suspend fun ifExists(action: suspend (File) -> Unit) {
        if (exists) action(this)
    }

    override fun equals(other: Any?) = other is File && path == other.path

    override fun hashCode(): Int = path.hashCode()

}

fun file(path: Path): File = File(path)
