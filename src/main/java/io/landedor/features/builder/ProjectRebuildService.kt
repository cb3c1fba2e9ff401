package io.landedor.features.builder

import io.landedor.core.contents.ContentTable
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.toTable
import io.landedor.core.decodeFromText
import io.landedor.core.encodeToText
import io.landedor.features.content.ContentRegistry
import io.landedor.plugins.PluginService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectRebuildService(
    private val projectBuilder: ProjectBuilder,
    private val pluginService: PluginService,
    private val contentRegistry: ContentRegistry,
    private val scene: Scene,
) {
    /**
     * Builds the project, then loads its plugins with the engine's.
     */
    suspend fun setup() {
        // The build runs off the caller's thread, so the loop keeps drawing frames meanwhile.
        withContext(Dispatchers.Default) { projectBuilder.build() }
        pluginService.reloadPlugins()
        setupWithoutBuild()
    }

    /**
     * Loads the plugins already in build/libs.
     */
    fun setupWithoutBuild() {
        pluginService.initContent()
        pluginService.initSystems()
    }

    /**
     * Rebuilds the project. Contents made from the classes of the previous build are dropped from
     * the registry, and the scene is decoded again with the new ones.
     */
    suspend fun build() {
        val sceneTable = encodeToText(scene.root.toTable())
        setup()
        contentRegistry.clear()
        val table = decodeFromText<ContentTable>(sceneTable)
        contentRegistry.register(table)
        scene.open(table.rootContent as Node)
    }
}
