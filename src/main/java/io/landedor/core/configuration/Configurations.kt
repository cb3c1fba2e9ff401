package io.landedor.core.configuration

import io.landedor.core.Project
import io.landedor.core.filesystem.file
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.full.findAnnotation

/**
 * Loads and stores configurations
 */
class Configurations(
    private val project: Project,
) {
    /**
     * Unknown keys are ignored, so a file that still holds fields the class no longer declares
     * will decode.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Loads configuration of type; [T]
     *
     * @param T the configuration type to load
     * @param default the default configuration value to set, if not found
     */
    inline fun <reified T : Any> load(crossinline default: () -> T): T {
        val name = configurationNameFrom<T>()

        // A missing file falls back to default(), which is written back so the next load finds a
        // file. A file that exists but fails to decode throws rather than falling back.
        return loadByName(
            name = name,
            decoder = { json.decodeFromString<T>(it) },
        ) ?: default().also {
            saveWithName(
                name = name,
                encoded = json.encodeToString(it)
            )
        }
    }

    /**
     * Saves configuration of type; [T]
     *
     * @param T the configuration
     * @param configuration the instance
     */
    inline fun <reified T : Any> save(
        configuration: T,
    ) {
        val name = configurationNameFrom<T>()

        saveWithName(
            name = name,
            encoded = json.encodeToString(configuration),
        )
    }

    fun saveWithName(
        name: String,
        encoded: String,
    ) {
        configurationFileFrom(name).writeText(
            text = encoded,
        )
    }

    fun <T>loadByName(
        name: String,
        decoder: (String) -> T,
    ): T? {
        val file = configurationFileFrom(name)

        return if (file.exists) {
            decoder(file.readText())
        } else {
            null
        }
    }

    /**
     * Each configuration is stored under project.configuration as "<name>.cfg", e.g. name "editor"
     * gives "editor.cfg".
     */
    private fun configurationFileFrom(name: String) =
        file(project.configuration.resolve("$name.cfg"))
}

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
