/*
 * Maps a string id to a list of component classes.
 */
package io.landedor.core.contents.scene

import kotlin.reflect.KClass

interface ComponentIdMap {
    fun getComponentsById(id: String): List<KClass<*>>
}
