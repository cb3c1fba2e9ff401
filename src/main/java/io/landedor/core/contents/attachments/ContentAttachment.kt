/*
 * Sealed, serializable holder for a Content of type T, read via get or the nullable getOrNull.
 */
package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable

@Serializable
sealed interface ContentAttachment<T: Content> {
    fun get(): T
    fun getOrNull(): T?
}
