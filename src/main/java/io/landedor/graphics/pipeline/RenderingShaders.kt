/*
 * Serializable content that forwards every Content member to the wrapped content.
 */
package io.landedor.graphics.pipeline

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable

@Serializable
class RenderingShaders(private val content: Content) : Content by content
