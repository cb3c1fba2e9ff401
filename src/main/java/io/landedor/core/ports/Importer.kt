/*
 * Contract for reading a File into a ContentCreator, with optional no-op hooks before and after
 * import.
 */
package io.landedor.core.ports

import io.landedor.core.contents.ContentCreator
import io.landedor.core.filesystem.File

interface Importer {
    val extensions: List<String>
    suspend fun beforeImport() {}
    fun import(creator: ContentCreator, file: File)
    fun afterImport() {}
}
