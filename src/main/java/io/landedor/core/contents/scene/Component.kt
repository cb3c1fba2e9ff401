/*
 * Marker for content usable as a scene component; adds no members.
 */
package io.landedor.core.contents.scene

import io.landedor.core.contents.Content

interface Component : Content
