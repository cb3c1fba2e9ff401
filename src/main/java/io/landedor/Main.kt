/*
 * Builds the engine's services, links them through four content channels, registers them as global
 * services, then runs everything inside one runBlocking scope. The project root comes from the
 * first argument. Content ids flow from the importer into onContentImported, and a fan-out
 * coroutine copies each id into onContentReimported and onContentRefreshed. The loop runs in a
 * child coroutine, and when it ends, that coroutine closes the channels, stops the watcher and
 * importer and cancels the console. This lets runBlocking finish and "closing" be printed.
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
import io.landedor.core.services.globalService
import io.landedor.core.services.Time
import io.landedor.core.systems.LandedorSystem
import io.landedor.features.builder.ProjectBuilder
import io.landedor.features.builder.ProjectRebuildService
import io.landedor.features.console.Console
import io.landedor.features.content.CompositeContentSerializersModule
import io.landedor.features.content.ContentImporter
import io.landedor.features.content.ContentRegistry
import io.landedor.features.content.ContentStorage
import io.landedor.features.content.ContentWatcher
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
import io.landedor.plugins.PluginService
import io.landedor.plugins.loaders.EngineComponentsLoader
import io.landedor.plugins.loaders.ExportersLoader
import io.landedor.plugins.loaders.ImportersLoader
import io.landedor.plugins.loaders.SystemsLoader
import io.landedor.sound.Audio
import io.landedor.ui.Clipboard
import io.landedor.ui.EngineClipboard
import io.landedor.ui.UserInterface

import java.nio.file.Path

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Every service is created and registered before runBlocking, so the coroutines launched there and
 * the loop can look up any of them.
 */
fun main(args: Array<String>) {
    /*--- Multiplatform Services ---*/

    // Files / Resources
    val onContentImported = Channel<String>()
    // Each of these is created with no capacity, so every send suspends until a reader receives
    // it.
    val onContentReimported = Channel<String>()
    // Read through the editor, which gets it as its onContentImported, so the editor hears of
    // imports only after the fan-out below has forwarded them.
    val onContentRefreshed = Channel<String>()
    // Shared by the importer and the editor, and closed only after the loop has ended.
    val onContentRemoved = Channel<String>()

    /*--- Services ---*/

    // Project
    val project = projectFrom(args)
    val projectBuilder = ProjectBuilder(project)

    // Configurations
    val configurations = Configurations(project)
    globalService(configurations)

    // Platform specific services
    // The raytraced voxel extension is only created on Windows or Linux
    val graphics = windows { RaytracedVoxelVulkanGraphics() } ?: linux { RaytracedVoxelVulkanGraphics() }
    val graphicsExtensions = listOfNotNull(graphics)
    val vulkanGraphics = VulkanGraphics(graphicsExtensions)

    val audio = OpenALAudio()

    val resources = ResourcesImporter().apply {
        // VoxelGraphics is registered only when the raytraced extension exists, so code that looks
        // it up must allow for its absence.
        graphics?.let { globalService<VoxelGraphics>(it) }

        // Resources are imported from the class loaders of the modules holding UserInterface and
        // VulkanGraphics, each into the same project.
        listOf(
            UserInterface::class,
            VulkanGraphics::class
        )
            .map { it.java.classLoader }
            .forEach { import(project, it) }
    }

    val importedStorage = ImportedStorage(project)
    val contentStorage = ContentStorage(project)
    val contentImporter = ContentImporter(
        project = project,
        importedStorage = importedStorage,
        originalsStorage = contentStorage,
        onContentImported = onContentImported,
        onContentRemoved = onContentRemoved
    )
    val contentWatcher = ContentWatcher(
        project = project,
        importer = contentImporter
    )
    val contentRegistry = ContentRegistry(
        importer = contentImporter,
        onContentReimported = onContentReimported
    )
    val contentEditor = EngineContentEditor(
        onContentImported = onContentRefreshed,
        onContentRemoved = onContentRemoved,
        contentStorage = contentStorage
    )
    // The registry is built from the importer, so its contentCreator can only be passed to
    // importedStorage after all three exist.
    importedStorage.setup(contentRegistry::contentCreator)
    globalService(contentRegistry)

    // The Scene is built on this instance, and the same instance is also registered as the global
    // Content.
    val content = primordialContent()
    val contentSerializersModule = CompositeContentSerializersModule()
    val componentIdMap = EngineComponentIdMap()
    val componentsLoader = EngineComponentsLoader()

    // Engine timing
    val time = EngineTime()
    val loop = Loop(
        graphics = vulkanGraphics,
        audio = audio,
        time = time
    )

    // Plugin system
    val plugins = PluginService(
        project = project,
        contentLoaders = listOf(
            contentSerializersModule,
            componentIdMap,
            componentsLoader,
            ImportersLoader(importedStorage),
            ExportersLoader(contentStorage)
        ),
        contentInterfaces = listOf(
            Importer::class,
            Exporter::class,
            Content::class,
            ContentSerializersModule::class,
            ComponentsIdMapping::class,
            Component::class,
        ),
        systemLoaders = listOf(SystemsLoader(loop)),
        systemInterfaces = listOf(LandedorSystem::class)
    )

    val scene = Scene(content)
    val rebuildService = ProjectRebuildService(
        projectBuilder = projectBuilder,
        pluginService = plugins,
        contentRegistry = contentRegistry,
        scene = scene
    )
    val console = Console(rebuildService, contentImporter)

    val engine = LandedorEngine(loop)

    /*--- Services ---*/
    globalService(project)
    globalService<Graphics>(vulkanGraphics)
    globalService<Audio>(audio)
    globalService<Time>(time)
    globalService<Loop>(loop)
    globalService<Content>(content)
    globalService<Scene>(scene)
    globalService(rebuildService)
    globalService<ContentSerializersModule>(contentSerializersModule)
    // The clipboard is bound to the graphics window, so it needs vulkanGraphics built first.
    globalService<Clipboard>(EngineClipboard(vulkanGraphics.window))
    globalService<ComponentIdMap>(componentIdMap)
    globalService<ComponentsLoader>(componentsLoader)
    globalService<ContentEditor>(contentEditor)
    globalService<Engine>(engine)

    // Blocks until the loop and every content task have completed
    runBlocking {
        // Setup runs to completion before any content coroutine is launched.
        rebuildService.setup()
        // The job is kept so the loop's shutdown step can cancel the console.
        val consoleJob = launch { console.start(this) }
        launch {
            // Both readers see every imported id, which one Channel would share out between them.
            for (id in onContentImported) {
                // With both channels unbuffered, a slow reader of either one also holds back the
                // other and the importer.
                onContentReimported.send(id)
                onContentRefreshed.send(id)
            }
            // Reached only after onContentImported is closed, and closing both outputs lets their
            // readers end their own iteration.
            onContentReimported.close()
            onContentRefreshed.close()
        }
        launch { contentEditor.start() }
        launch { contentWatcher.start() }
        launch { contentRegistry.notifyReimports() }
        // Runs on the runBlocking thread before the interface and loop are set up, while the
        // launched coroutines wait for it to suspend.
        contentImporter.sync()

        /*--- Graphics ---*/
        val userInterface = UserInterface(vulkanGraphics.window, content)

        loop.setup(
            userInterface = userInterface
        )

        // The loop runs in a child coroutine, and the steps after loop.start() only run once the
        // loop has returned.
        launch {
            loop.start()

            // Shut down content handling once the loop has ended
            onContentImported.close()
            onContentRemoved.close()
            contentWatcher.stop()
            contentImporter.close()
            consoleJob.cancel()
        }
    }
    // Printed only after runBlocking returns, which needs every launched coroutine to have ended
    // or been cancelled.
    println("closing")
}

private fun primordialContent(): EngineContent =
    EngineContent(
        creation = EngineContent.Creation.Instanced,
        guid = "0",
        name = "primordial"
    )

fun projectFrom(args: Array<String>): Project {
    // For no arguments, the path is "."; for ["game"], it is "game"; for [""], the ifEmpty below
    // also gives ".".
    val workingDirectory = args.getOrElse(0) { "." }
    val workingDirectoryPath = Path.of(workingDirectory.ifEmpty { "." })
    return Project(workingDirectoryPath)
}
