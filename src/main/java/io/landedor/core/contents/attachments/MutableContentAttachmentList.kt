package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable

/**
 * Sealed, so every implementation must sit in this module and package.
 */
@Serializable
sealed interface MutableContentAttachmentList<T : Content> : ContentAttachmentList<T>,
        MutableList<T> {

    /** The slots, each an attachment that clearElement may leave empty. */
    val list: MutableList<MutableContentAttachment<T>>

    fun clearElement(atIndex: Int)

}
