package io.landedor.core

/**
 * Runs given `value` block only if the RAYTRACING system property is set or
 * discards result otherwise.
 */
fun <T> raytracing(value: () -> T): T? {
    // Any value of the property enables the block. Only an unset property skips it.
    return System.getProperty("RAYTRACING")?.run { value() }
}
