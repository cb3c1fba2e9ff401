/*
 * Exposes a list of component classes, each as a Kotlin KClass.
 */
package io.landedor.core.components

import kotlin.reflect.KClass

interface ComponentsLoader {
    val components: List<KClass<out Any>>
}
