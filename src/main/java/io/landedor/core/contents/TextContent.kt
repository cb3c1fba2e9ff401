/*
 * Wraps a Content and adds text; every Content member is forwarded to the wrapped instance.
 */
package io.landedor.core.contents

import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
class TextContent(
    private val content: Content,
    val text: String
): Content by content
