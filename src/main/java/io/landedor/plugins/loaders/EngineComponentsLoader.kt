/*
 * Collects the Component implementation classes provided by every plugin into one flat list.
 */
package io.landedor.plugins.loaders

import io.landedor.core.components.ComponentsLoader
import io.landedor.core.contents.scene.Component
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader
import kotlin.reflect.KClass

class EngineComponentsLoader : PluginLoader, ComponentsLoader {

    override var components: List<KClass<out Any>> = listOf()
        private set

    override fun load(plugins: List<Plugin>) {
        // Each call replaces the list, so it reflects only the latest plugins.
        components = plugins.flatMap { it.implementationsFor(Component::class) }
    }
}
