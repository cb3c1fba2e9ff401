/*
 * Builds a throwaway project in a temporary folder and wires the content pipeline pieces to each
 * other. The importer, registry, editor and storages share the project and the two id channels.
 * They are published as global services, and the engine plugin scan then feeds importers,
 * exporters and serializer modules into them. Tests hold it in a use block, and close shuts the
 * importer and deletes the whole folder.
 */
package io.landedor.features.content

import io.landedor.core.Project
import io.landedor.core.components.ComponentsIdMapping
import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentEditor
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.scene.Component
import io.landedor.core.ports.Exporter
import io.landedor.core.ports.Importer
import io.landedor.core.services.globalService
import io.landedor.plugins.loadEngineAsPlugin
import io.landedor.plugins.loaders.ExportersLoader
import io.landedor.plugins.loaders.ImportersLoader
import kotlinx.coroutines.channels.Channel
import java.nio.file.Path
import kotlin.io.path.createTempDirectory

/**
 * A temporary project with the content pipeline joined as Main.kt joins it, its importers,
 * exporters and serializers modules loaded from the engine's plugin scan as PluginService does.
 */
class ContentProject : AutoCloseable {
    val root: Path = createTempDirectory("landedor")
    val project = Project(root)
    /**
     * Unlimited capacity means the importer's sends never suspend while a test is not reading;
     * importedIds and tests drain the channel later.
     */
    val onContentImported = Channel<String>(Channel.UNLIMITED)
    val onContentRemoved = Channel<String>(Channel.UNLIMITED)
    val importedStorage = ImportedStorage(project)
    val contentStorage = ContentStorage(project)
    val importer = ContentImporter(project, importedStorage, contentStorage, onContentImported, onContentRemoved)
    val registry = ContentRegistry(importer, onContentImported)
    val editor = EngineContentEditor(onContentImported, onContentRemoved, contentStorage)
    val content: Content = EngineContent("0", "primordial", EngineContent.Creation.Instanced)

    init {
        // The content folder must exist before any sync or save into it.
        project.content.toFile().mkdirs()
        // Field initializers run before init, so registry is already built when its content
        // creator is handed to the storage.
        importedStorage.setup(registry::contentCreator)
        globalService(registry)
        // The serializers module starts empty here and is filled by its own load call at the end
        // of init.
        val serializersModule = CompositeContentSerializersModule()
        globalService<Content>(content)
        globalService<ContentSerializersModule>(serializersModule)
        globalService<ContentEditor>(editor)
        // Only the listed types are passed to the engine plugin scan; each of the three loaders
        // below then loads from the scanned engine.
        val engine = loadEngineAsPlugin(
            listOf(
                Importer::class,
                Exporter::class,
                Content::class,
                ContentSerializersModule::class,
                ComponentsIdMapping::class,
                Component::class,
            )
        )
        listOf(serializersModule, ImportersLoader(importedStorage), ExportersLoader(contentStorage))
            .forEach { it.load(listOf(engine)) }
    }

    fun path(relative: String): Path = project.content.resolve(relative)

    fun imported(id: String): Path = importedStorage.importedPath(id)

    /**
     * Every id sent on onContentImported so far.
     */
    fun importedIds(): List<String> = generateSequence { onContentImported.tryReceive().getOrNull() }.toList()

    override fun close() {
        // The importer is closed first, and only then is its folder deleted.
        importer.close()
        root.toFile().deleteRecursively()
    }
}
