/*
 * Decoded from a source file's JSON5 meta sidecar; key defaults to empty.
 */
package io.landedor.codegen.components

import kotlinx.serialization.Serializable

@Serializable
class Meta(
    val id: String,
    val key: String = ""
)
