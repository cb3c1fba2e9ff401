/*
 * Declares editor operations on content files and directories: listing creatable content classes,
 * saving and loading a ContentTable to and from a File, copying, renaming and moving files and
 * directories, and registering a refresh callback that receives a string.
 */
package io.landedor.core.contents

import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import kotlin.reflect.KClass

interface ContentEditor {
    fun creatableContents(): List<KClass<*>>

    fun saveContent(
        content: ContentTable,
        file: File,
    )

    fun loadContent(file: File): ContentTable

    fun copyContent(
        original: File,
        to: Directory,
    )

    fun renameContent(
        original: File,
        newName: String,
    )

    /**
     * Unlike copy and rename, moving returns a File.
     */
    fun moveContent(
        original: File,
        to: Directory,
    ): File

    fun copyDirectory(
        original: Directory,
        to: Directory,
    )

    fun renameDirectory(
        original: Directory,
        newName: String,
    )

    /**
     * Unlike copy and rename, moving returns a Directory.
     */
    fun moveDirectory(
        original: Directory,
        to: Directory,
    ): Directory

    fun onRefresh(
        action: (String) -> Unit,
    )
}
