@file:JvmName("ConfigurationsKt")

package io.landedor.core.configuration

import kotlin.reflect.full.findAnnotation

inline fun <reified T : Any> configurationNameFrom() =
    T::class
        .findAnnotation<Configuration>()?.name
        ?: fail(T::class.simpleName)

/**
 * Declared as returning String so it can follow the elvis; it always throws.
 */
fun fail(name: String?): String {
    throw IllegalArgumentException("Class '$name' must be annotated with 'Configuration'")
}
