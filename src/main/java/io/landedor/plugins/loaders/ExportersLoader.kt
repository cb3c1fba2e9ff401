/*
 * Keeps the content storage's exporters matched to the current plugins: each load unregisters the
 * previous exporters, instantiates fresh ones and registers those.
 */
package io.landedor.plugins.loaders

import io.landedor.core.ports.Exporter
import io.landedor.features.content.ContentStorage
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader

class ExportersLoader(private val contentStorage: ContentStorage) : PluginLoader {

    private var exporters: List<Exporter> = listOf()

    override fun load(plugins: List<Plugin>) {
        contentStorage.unregister(exporters)
        exporters = plugins.flatMap { it.instantiate(Exporter::class) }
            .onEach { println("Exporters for ${it.contentClass.simpleName}") }
            .toList()
        contentStorage.register(exporters)
    }
}
