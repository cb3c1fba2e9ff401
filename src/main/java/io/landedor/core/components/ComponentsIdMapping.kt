/*
 * Pairs a string id with a list of component classes.
 */
package io.landedor.core.components

import kotlin.reflect.KClass

interface ComponentsIdMapping {
    val id: String
    val componentClasses: List<KClass<*>>
}
