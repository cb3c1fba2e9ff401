@file:JvmName("ActionKt")

package io.landedor.ui

/**
 * Shorthand for the constructor; keys must not be empty.
 */
fun action(name: String, keys: Array<Key>, action: () -> Unit) = Action(name, keys, action)
