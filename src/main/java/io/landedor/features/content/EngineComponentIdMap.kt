/*
 * Collects each plugin's ComponentsIdMapping instances into an id-to-classes lookup; load must run
 * before getComponentsById, which reads the lateinit map.
 */
package io.landedor.features.content

import io.landedor.core.components.ComponentsIdMapping
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader
import kotlin.reflect.KClass

class EngineComponentIdMap : PluginLoader, ComponentIdMap {
  private lateinit var map: Map<String, List<KClass<*>>>
  override fun load(plugins: List<Plugin>) {
    val mappings: List<ComponentsIdMapping> = plugins.flatMap { plugin ->
      plugin.instantiate(ComponentsIdMapping::class)
    }
    // If two mappings share an id, associate keeps the later one's classes.
    map = mappings.associate {
      it.id to it.componentClasses
    }
  }

  override fun getComponentsById(id: String): List<KClass<*>> = map[id] ?: emptyList()

}
