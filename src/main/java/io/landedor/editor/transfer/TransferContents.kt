package io.landedor.editor.transfer

import io.landedor.core.contents.ContentTable

import kotlinx.serialization.Serializable

/**
 * Wraps content tables as one serializable TransferData payload.
 */
@Serializable
class TransferContents(val contentTables: List<ContentTable>) : TransferData
