package io.landedor.editor.transfer

import kotlinx.serialization.Serializable

/**
 * key defaults to empty, so serialized data may omit it.
 */
@Serializable
class Meta(val id: String, val key: String = "")
