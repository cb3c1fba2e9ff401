/*
 * Extends a content attachment with operations that replace or remove its held content.
 */
package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable

@Serializable
sealed interface MutableContentAttachment<T : Content> : ContentAttachment<T> {

    fun set(content: T)
    fun clear()

}
