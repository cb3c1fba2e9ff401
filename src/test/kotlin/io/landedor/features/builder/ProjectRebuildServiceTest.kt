package io.landedor.features.builder

import io.landedor.core.Project
import io.landedor.core.components.ComponentsIdMapping
import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.scene.Scene
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.features.content.CompositeContentSerializersModule
import io.landedor.features.content.ContentImporter
import io.landedor.features.content.ContentRegistry
import io.landedor.features.content.ContentStorage
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.features.content.EngineContent
import io.landedor.features.content.ImportedStorage
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader
import io.landedor.plugins.PluginService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProjectRebuildServiceTest {

    private val component = """
        package game.parts

        import io.landedor.core.contents.Content
        import io.landedor.core.contents.scene.Component
        import kotlinx.serialization.Serializable

        @Serializable
        class Speed(private val content: Content, var value: Float = 1f) : Component, Content by content
    """.trimIndent()

    private val system = """
        package game.parts

        import io.landedor.core.systems.LandedorSystem

        class Spin : LandedorSystem {
            override fun process() {}
        }
    """.trimIndent()

    @Test
    fun buildBuildsTheContentSourcesIntoAJarAndLoadsItAsAPlugin() = runBlocking {
        val root = createTempDirectory("rebuild").resolve("game")
        root.resolve("content/parts").createDirectories().apply {
            resolve("Speed.kt").writeText(component)
            resolve("Speed.kt.meta").writeText("{ id: \"speed-id\", key: \"parts/Speed.kt\" }")
            resolve("Spin.kt").writeText(system)
            resolve("Spin.kt.meta").writeText("{ id: \"spin-id\", key: \"parts/Spin.kt\" }")
        }
        val project = Project(root)
        val serializersModule = CompositeContentSerializersModule()
        val componentIdMap = EngineComponentIdMap()
        val systems = mutableListOf<LandedorSystem>()
        val systemsLoader = object : PluginLoader {
            override fun load(plugins: List<Plugin>) {
                systems += plugins.flatMap { it.instantiate(LandedorSystem::class) }
            }
        }
        val pluginService = PluginService(
            project = project,
            contentLoaders = listOf(serializersModule, componentIdMap),
            contentInterfaces = listOf(ContentSerializersModule::class, ComponentsIdMapping::class),
            systemLoaders = listOf(systemsLoader),
            systemInterfaces = listOf(LandedorSystem::class),
        )
        val importer = ContentImporter(project, ImportedStorage(project), ContentStorage(project), Channel(), Channel())
        val registry = ContentRegistry(importer, Channel())
        val content = EngineContent("0", "primordial", EngineContent.Creation.Instanced)
        globalService<ContentSerializersModule>(serializersModule)
        globalService(registry)
        globalService<Content>(content)
        val scene = Scene(content)
        val service = ProjectRebuildService(ProjectBuilder(project), pluginService, registry, scene)
        service.setupWithoutBuild()

        service.build()

        assertTrue(project.buildLibs.resolve("game.jar").exists())
        assertEquals(
            listOf("game.parts.Speed"),
            componentIdMap.getComponentsById("speed-id").map { it.qualifiedName }
        )
        // The Loop needs VulkanGraphics, so the systems are checked where SystemsLoader would get them.
        assertEquals(listOf("game.parts.Spin"), systems.map { it::class.qualifiedName })
        assertEquals(scene.root, registry.loadById(scene.root.id, false))
        importer.close()
    }
}
