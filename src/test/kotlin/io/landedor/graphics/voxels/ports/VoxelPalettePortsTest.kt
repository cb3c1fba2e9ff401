/*
 * Creates a voxel palette through the editor's content actions in a project folder, edits one
 * material, saves, reimports, and reads it back past the cache. A recording renderer, a clipboard
 * that keeps nothing and a component id map are registered as global services first, as
 * ContentActions and palette content use them.
 */
package io.landedor.graphics.voxels.ports

import dev.romainguy.kotlin.math.Float3
import io.landedor.core.contents.save
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import io.landedor.core.services.globalService
import io.landedor.editor.actions.ContentActions
import io.landedor.features.content.ContentProject
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.graphics.voxels.RecordingVoxelGraphics
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.contents.VoxelPalette
import io.landedor.ui.Clipboard
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.createDirectories
import kotlin.test.assertEquals

class VoxelPalettePortsTest {

    @Test
    fun `a palette created in a folder is saved with a changed material and read back`() = runBlocking {
        // Recording graphics stand in for the renderer for the whole test and are registered
        // before the project is built.
        globalService<VoxelGraphics>(RecordingVoxelGraphics())
        ContentProject().use { p ->
            globalService<Clipboard>(object : Clipboard {
                override fun copy(text: String) {}
                override fun paste() = ""
            })
            globalService<ComponentIdMap>(EngineComponentIdMap())
            val actions = ContentActions()
            // A folder is offered exactly one creator, and getCreators returns a nullable list,
            // hence the !!.
            val creator = actions.getCreators(listOf(dir(p.path("palettes").createDirectories())))!!.single()
            assertEquals("VoxelPalette", creator.name)

            // Creating writes palettes/VoxelPalette.vexp, which the sync then imports.
            creator.create()
            p.importer.sync()
            val path = p.path("palettes/VoxelPalette.vexp")
            val palette = actions.contentFromFile(file(path)) as VoxelPalette
            palette.materials[1].color = Float3(1f, 0f, 0f)
            palette.save()
            // The modification time is pushed two seconds ahead so the file reads as changed since
            // its last import.
            Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() + 2000))
            p.importer.import(path)

            // bypassCache reads the reimported data rather than returning the palette object
            // edited above.
            val loaded = p.registry.loadById(palette.id, bypassCache = true) as VoxelPalette
            assertEquals(VoxelMaterial(Float3(1f, 0f, 0f)), loaded.materials[1])
        }
    }
}
