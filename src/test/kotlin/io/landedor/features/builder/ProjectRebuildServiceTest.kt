package io.landedor.features.builder

import io.landedor.core.components.ComponentsIdMapping
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.scene.Scene
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.features.content.CompositeContentSerializersModule
import io.landedor.features.content.ContentProject
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.plugins.Plugin
import io.landedor.plugins.PluginLoader
import io.landedor.plugins.PluginService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.io.path.createDirectories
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
        ContentProject().use { contents ->
            val project = contents.project
            project.content.resolve("parts").createDirectories().apply {
                resolve("Speed.kt").writeText(component)
                resolve("Speed.kt.meta").writeText("{ id: \"speed-id\", key: \"parts/Speed.kt\" }")
                resolve("Spin.kt").writeText(system)
                resolve("Spin.kt.meta").writeText("{ id: \"spin-id\", key: \"parts/Spin.kt\" }")
            }
            val serializersModule = CompositeContentSerializersModule()
            globalService<ContentSerializersModule>(serializersModule)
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
            val scene = Scene(contents.content)
            val service = ProjectRebuildService(ProjectBuilder(project), pluginService, contents.registry, scene)
            service.setupWithoutBuild()

            service.build()

            assertTrue(project.buildLibs.resolve("${project.name}.jar").exists())
            assertEquals(
                listOf("game.parts.Speed"),
                componentIdMap.getComponentsById("speed-id").map { it.qualifiedName }
            )
            // The Loop needs VulkanGraphics, so the systems are checked where SystemsLoader gets them.
            assertEquals(listOf("game.parts.Spin"), systems.map { it::class.qualifiedName })
            assertEquals(scene.root, contents.registry.loadById(scene.root.id, false))
        }
    }
}
