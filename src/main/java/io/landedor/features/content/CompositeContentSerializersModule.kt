/*
 * Merges the serializer modules that the loaded plugins contribute into one SerializersModule,
 * exposed as module once load has run.
 */
package io.landedor.features.content

import io.landedor.core.contents.ContentSerializersModule
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus

class CompositeContentSerializersModule : PluginLoader, ContentSerializersModule {
    override lateinit var module: SerializersModule
        private set

    override fun load(plugins: List<Plugin>) {
        println("LOADED CompositeContentSerializersModule LOADED ${hashCode()}")
        // Composite instances are filtered out so this one never folds in its own unset module;
        // reduce throws if no other module remains.
        module = plugins
            .flatMap { it.instantiate(ContentSerializersModule::class) }
            .filter { it !is CompositeContentSerializersModule }
            .map(ContentSerializersModule::module)
            .reduce { accumulator, module -> accumulator + module }
    }
}
