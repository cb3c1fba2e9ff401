package io.landedor.core

/**
 * Runs given `create` block only in debug context and discards result from release context.
 */
fun <R> debug(create: () -> R): R? {
    // A null result is also returned when create itself returns null, so callers cannot tell the
    // two cases apart.
    return if (RunMode.mode == RunMode.Mode.Debug) create()
    else null
}

/**
 * Runs given `create` block only in release context and discards result from debug context.
 */
fun <R> release(create: () -> R): R? {
    return if (RunMode.mode == RunMode.Mode.Release) create()
    else null
}
