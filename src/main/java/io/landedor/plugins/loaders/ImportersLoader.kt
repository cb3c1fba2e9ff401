/*
 * Swaps the importers held by the imported storage on each load: the previous instances are
 * unregistered, new ones are instantiated from all plugins, and those are registered.
 */
package io.landedor.plugins.loaders

import io.landedor.core.ports.Importer
import io.landedor.features.content.ImportedStorage
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader

class ImportersLoader(private val importedStorage: ImportedStorage) : PluginLoader {

    private var importers: List<Importer> = listOf()

    override fun load(plugins: List<Plugin>) {
        importedStorage.unregister(importers)
        importers = plugins.flatMap { it.instantiate(Importer::class) }.toList()
        importedStorage.register(importers)
    }
}
