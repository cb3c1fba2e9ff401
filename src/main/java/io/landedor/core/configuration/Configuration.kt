/*
 * Marks a class with the name Configurations uses for its .cfg file.
 */
package io.landedor.core.configuration

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Configuration(
    val name: String,
)
