package io.landedor.features.content

import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File

/**
 * What ContentStorage finds at a path of the content folder.
 */
sealed interface OriginalContent

class OriginalContentFile(val content: File) : OriginalContent

class OriginalContentDirectory(val directory: Directory) : OriginalContent

class MetadataFile(val file: File) : OriginalContent
