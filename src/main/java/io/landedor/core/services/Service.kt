/*
 * Process-wide service registry holding instances in one mutable map keyed by class name plus an
 * optional name, so registration must happen before lookup.
 */
package io.landedor.core.services

import kotlin.reflect.KClass

private val services = mutableMapOf<String, Any>()

/**
 * Throws if nothing is registered under the key, since the null lookup result is cast to non-null
 * T.
 */
inline fun <reified T : Any> globalService(name: String = ""): T {
    return globalService(T::class, name) as T
}

inline fun <reified T : Any> globalService(instance: T, name: String = "") {
    globalService(instance, T::class, name)
}

fun <T: Any> globalService(klass: KClass<T>, name: String): Any? {
    return services[key(klass, name)]
}

fun <T: Any> globalService(instance: Any, klass: KClass<T>, name: String = "") {
    services[key(klass, name)] = instance
}

/**
 * Key is qualified class name, "@", then name, e.g. "io.landedor.core.services.Time@main".
 */
private fun <T: Any> key(klass: KClass<T>, name: String) = "${klass.qualifiedName}@$name"
