/*
 * Wires the engine together at startup: it builds the project, graphics, audio, content storage
 * and importer, plugin loaders and rebuild service, and registers each one with globalService
 * under an interface class. Two string channels, one for imported content and one for removed
 * content, are shared by the importer, the registry and the editor. Inside runBlocking, the
 * rebuild service is set up without a build, the editor is launched and the importer is synced,
 * and only then is the user interface created and handed to the loop. The channels and importer
 * are closed once loop.start returns.
 */
package io.landedor

import io.landedor.audio.OpenALAudio
import io.landedor.core.Engine
import io.landedor.core.linux
import io.landedor.core.windows
import io.landedor.core.Project
import io.landedor.core.components.ComponentsIdMapping
import io.landedor.core.components.ComponentsLoader
import io.landedor.core.configuration.Configurations
import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.core.contents.scene.Scene
import io.landedor.core.ports.Exporter
import io.landedor.core.ports.Importer
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.features.builder.ProjectBuilder
import io.landedor.features.builder.ProjectRebuildService
import io.landedor.features.content.CompositeContentSerializersModule
import io.landedor.features.content.ContentImporter
import io.landedor.features.content.ContentRegistry
import io.landedor.features.content.ContentStorage
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.features.content.EngineContent
import io.landedor.features.content.EngineContentEditor
import io.landedor.features.content.ImportedStorage
import io.landedor.features.content.ResourcesImporter
import io.landedor.features.loop.Loop
import io.landedor.graphics.Graphics
import io.landedor.graphics.VulkanGraphics
import io.landedor.graphics.voxels.RaytracedVoxelVulkanGraphics
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.plugins.PluginLoader
import io.landedor.plugins.PluginService
import io.landedor.plugins.loaders.EngineComponentsLoader
import io.landedor.plugins.loaders.ExportersLoader
import io.landedor.plugins.loaders.ImportersLoader
import io.landedor.plugins.loaders.SystemsLoader
import io.landedor.sound.Audio
import io.landedor.ui.Clipboard
import io.landedor.ui.EngineClipboard
import io.landedor.ui.UserInterface

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Both channels are created with no buffer, so each send waits until a receiver takes the
    // value.
    val onContentImported = Channel<String>()
    val onContentRemoved = Channel<String>()

    val project = projectFrom(args)
    val projectBuilder = ProjectBuilder(project)
    val configurations = Configurations(project)
    globalService(configurations, Configurations::class)
    // When the windows block yields null, the linux block is tried, so graphics can still end up
    // null; later uses go through listOfNotNull and a safe call for that reason.
    val graphics = windows {
        RaytracedVoxelVulkanGraphics()
    } ?: linux {
        RaytracedVoxelVulkanGraphics()
    }
    val graphicsExtensions = listOfNotNull(graphics)
    val vulkanGraphics = VulkanGraphics(graphicsExtensions)
    val audio = OpenALAudio()
    val resourcesImporter = ResourcesImporter()
    graphics?.let { globalService(it, VoxelGraphics::class) }
    // The class loaders of UserInterface and VulkanGraphics are each handed to resourcesImporter,
    // which copies the engine resources that are synced inside runBlocking.
    val classloaders = listOf(UserInterface::class, VulkanGraphics::class).map { it.java.classLoader }
    classloaders.forEach { resourcesImporter.import(project, it) }
    val importedStorage = ImportedStorage(project)
    val contentStorage = ContentStorage(project)
    val contentImporter = ContentImporter(
        project = project,
        importedStorage = importedStorage,
        originalsStorage = contentStorage,
        onContentImported = onContentImported,
        onContentRemoved = onContentRemoved,
    )
    val contentRegistry = ContentRegistry(contentImporter, onContentImported)
    val contentEditor = EngineContentEditor(
        onContentImported = onContentImported,
        onContentRemoved = onContentRemoved,
        contentStorage = contentStorage,
    )
    // The storage gets the registry's contentCreator here, well before contentImporter.sync runs,
    // so the creator is already in place for that first import.
    importedStorage.setup(contentRegistry::contentCreator)
    globalService(contentRegistry, ContentRegistry::class)
    val content = primordialContent()
    val serializersModule = CompositeContentSerializersModule()
    val componentIdMap = EngineComponentIdMap()
    val componentsLoader = EngineComponentsLoader()
    val time = EngineTime()

    val loop = Loop(vulkanGraphics, audio, time)

    // PluginService pairs these content loaders with contentInterfaces and the system loaders with
    // systemInterfaces; serializersModule, componentIdMap and componentsLoader act as loaders and
    // are also registered as global services below.
    val contentPluginLoaders =
        listOf<PluginLoader>(
            serializersModule,
            componentIdMap,
            componentsLoader,
            ImportersLoader(importedStorage),
            ExportersLoader(contentStorage)
        )
    val systemPluginLoaders = listOf(SystemsLoader(loop))
    val contentInterfaces = listOf(
        Importer::class,
        Exporter::class,
        Content::class,
        ContentSerializersModule::class,
        ComponentsIdMapping::class,
        Component::class,
    )
    val systemInterfaces = listOf(LandedorSystem::class)
    val pluginService = PluginService(
        project = project,
        contentLoaders = contentPluginLoaders,
        contentInterfaces = contentInterfaces,
        systemLoaders = systemPluginLoaders,
        systemInterfaces = systemInterfaces,
    )
    val scene = Scene(content)
    val rebuildService = ProjectRebuildService(
        projectBuilder = projectBuilder,
        pluginService = pluginService,
        contentRegistry = contentRegistry,
        scene = scene,
    )
    val engine = LandedorEngine(loop)

    // Every service is registered before runBlocking starts, so setup, the editor and the loop can
    // look them up; the clipboard is built on the Vulkan window.
    globalService(project, Project::class)
    globalService(vulkanGraphics, Graphics::class)
    globalService(audio, Audio::class)
    globalService(time, Time::class)
    globalService(loop, Loop::class)
    globalService(content, Content::class)
    globalService(scene, Scene::class)
    globalService(rebuildService, ProjectRebuildService::class)
    globalService(serializersModule, ContentSerializersModule::class)
    globalService(EngineClipboard(vulkanGraphics.window), Clipboard::class)
    globalService(componentIdMap, ComponentIdMap::class)
    globalService(componentsLoader, ComponentsLoader::class)
    globalService(contentEditor, ContentEditor::class)
    globalService(engine, Engine::class)

    // runBlocking returns only after every coroutine launched inside it has completed, including
    // contentEditor.start, so the closing line prints only once all of them have ended.
    runBlocking {
        rebuildService.setupWithoutBuild()
        launch { contentEditor.start() }
        // The engine's resources were copied into content/engine above; they are imported here
        // before the user interface loads its shader.
        contentImporter.sync()
        val userInterface = UserInterface(vulkanGraphics.window, content)
        loop.setup(userInterface)

        // The channels and the importer are closed only after loop.start returns, so content can
        // be imported and removed for as long as the loop runs.
        launch {
            loop.start()
            onContentImported.close()
            onContentRemoved.close()
            contentImporter.close()
        }
    }
    println("closing")
}

/**
 * Builds the root content that the Scene is made from and that is registered as the global
 * Content, using the Instanced creation kind.
 */
private fun primordialContent(): EngineContent {
    return EngineContent("0", "primordial", EngineContent.Creation.Instanced)
}
