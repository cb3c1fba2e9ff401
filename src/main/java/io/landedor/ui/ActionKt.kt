@file:JvmName("ActionKt")

package io.landedor.ui

/**
 * Shorthand for the constructor; keys must not be empty.
 */
fun action(name: String, vararg keys: Key, action: () -> Unit) = Action(name, arrayOf(*keys), action)
