@file:JvmName("MetadataKt")

package io.landedor.features.content

import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.filesystem.dirOrFile
import io.landedor.core.filesystem.file
import java.nio.file.Path
import java.util.UUID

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
