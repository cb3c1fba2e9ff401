/*
 * Swaps the systems run by the loop on each load: the previous instances are unregistered before
 * new ones are instantiated and registered.
 */
package io.landedor.plugins.loaders

import io.landedor.core.systems.LandedorSystem
import io.landedor.features.loop.Loop
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader

class SystemsLoader(private val loop: Loop) : PluginLoader {

    private var systems: List<LandedorSystem> = listOf()

    override fun load(plugins: List<Plugin>) {
        loop.unregister(systems)
        systems = systemsFrom(plugins)
        loop.register(systems)
        // Logging runs after registration, one line per system.
        systems.forEach { println("Loading system ${it::class.java}.") }
    }

    private fun systemsFrom(plugins: List<Plugin>): List<LandedorSystem> =
        plugins.flatMap { it.instantiate(LandedorSystem::class) }.toList()
}
