/*
 * Contract for writing a Content to a File, declaring the handled extension and content class.
 */
package io.landedor.core.ports

import io.landedor.core.contents.Content
import io.landedor.core.filesystem.File
import kotlin.reflect.KClass

interface Exporter {
    val extension: String
    val contentClass: KClass<*>

    fun export(content: Content, file: File)
}
