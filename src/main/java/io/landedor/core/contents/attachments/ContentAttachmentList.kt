/*
 * Sealed, serializable List of Content of type T; only this module and package may implement it.
 */
package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable

@Serializable
sealed interface ContentAttachmentList<T: Content>: List<T>
