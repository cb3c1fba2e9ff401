/*
 * Checks the content importer on a throwaway ContentProject. It covers sync writing metas, index
 * rows and imported files, and then deleting those whose source is gone. It also covers copied
 * metas getting new ids, the copy of listed resources into the engine content, and the console
 * listing the index. Each test builds its own project inside a use block, so the temporary folder
 * is removed even when an assertion fails.
 */
package io.landedor.features.content

import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.node
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import io.landedor.features.builder.ProjectBuilder
import io.landedor.features.builder.ProjectRebuildService
import io.landedor.features.console.Console
import io.landedor.plugins.PluginService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URLClassLoader
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ContentImporterTest {

    @Test
    fun `sync writes metas, index rows and imported files, then removes orphans`() = runBlocking {
        ContentProject().use { p ->
            p.path("scenes").createDirectories()
            p.content.save(p.content.create("level") { node() }, dir(p.path("scenes")))
            // A meta with no source file beside it. Its id is the one the imported file below is
            // written under, so sync must drop both the meta and that file.
            p.path("gone.png.meta").writeText("{ id: \"5bd1f7c4-0a1e-4a3c-9d3e-0c2f9b1f7a11\" }")
            val orphanVex = p.imported("5bd1f7c4-0a1e-4a3c-9d3e-0c2f9b1f7a11").also { it.parent.createDirectories(); it.writeText("") }

            p.importer.sync()

            val meta = p.path("scenes/level.vexn").createOrOpenMetaFor()
            // Folders get a meta and an index row too, not only files.
            assertTrue(p.path("scenes.meta").exists())
            assertEquals(setOf("scenes", "scenes/level.vexn"), p.importer.index.getAll().map { it.path }.toSet())
            // Exactly one id is sent as imported, the scene's; neither the folder nor the orphan
            // sends one.
            assertEquals(listOf(meta.id), p.importedIds())
            // bypassCache makes this load read the imported data, so the name proves the imported
            // file holds the scene.
            assertEquals("level", p.registry.loadById(meta.id, bypassCache = true).name)
            assertFalse(p.path("gone.png.meta").exists())
            assertFalse(orphanVex.exists())

            // Deleting the source and syncing again must remove its meta, its index row and its
            // imported file, while the folder and its row stay.
            p.path("scenes/level.vexn").deleteExisting()
            p.importer.sync()

            assertFalse(p.path("scenes/level.vexn.meta").exists())
            assertEquals(listOf("scenes"), p.importer.index.getAll().map { it.path })
            assertFalse(p.imported(meta.id).exists())
        }
    }

    @Test
    fun `the resources an index lists are copied into the engine content, whatever its line ends`() {
        ContentProject().use { p ->
            val resources = p.root.resolve("resources").createDirectories()
            // The lines end in CRLF, and the entries must still resolve without the trailing
            // carriage return.
            resources.resolve("resources.index").writeText("base\r\nui.shader\r\n")
            resources.resolve("ui.shader").writeText("shader")

            // The loader has a null parent, so the importer sees only the resources folder and not
            // the test classpath.
            ResourcesImporter().import(p.project, URLClassLoader(arrayOf(resources.toUri().toURL()), null))

            // The listed file ends up under base in the engine content, with its text unchanged.
            assertEquals("shader", p.project.engineContent.resolve("base/ui.shader").readText())
        }
    }

    @Test
    fun `a copied meta gets a new id instead of sharing one`() = runBlocking {
        ContentProject().use { p ->
            p.content.save(p.content.create("a") { node() }, dir(p.project.content))
            p.importer.sync()
            // Both file and meta are copied byte for byte, so before the second sync both metas
            // hold the same id.
            p.path("a.vexn").copyTo(p.path("b.vexn"))
            p.path("a.vexn.meta").copyTo(p.path("b.vexn.meta"))

            p.importer.sync()

            val a = p.path("a.vexn").createOrOpenMetaFor()
            val b = p.path("b.vexn").createOrOpenMetaFor()
            assertNotEquals(a.id, b.id)
            // Each index row keeps the id of its own meta, so the copy did not take over the
            // original's row.
            assertEquals(a.id, p.importer.index.getAll().single { it.path == "a.vexn" }.id)
            assertEquals(b.id, p.importer.index.getAll().single { it.path == "b.vexn" }.id)

            // A copy of a file without an extension takes the next free name.
            p.path("LICENSE").writeText("text")
            // LICENSE is copied into its own folder, where the name is already taken.
            p.editor.copyContent(file(p.path("LICENSE")), dir(p.project.content))
            assertEquals("text", p.path("LICENSE1").readText())
        }
    }

    @Test
    fun `the console's contents command prints the index rows and end of input stops the console`() = runBlocking {
        ContentProject().use { p ->
            p.content.save(p.content.create("level") { node() }, dir(p.project.content))
            p.importer.sync()
            val id = p.path("level.vexn").createOrOpenMetaFor().id

            // A plugin service with no plugins, built only so the rebuild service the console
            // needs can exist.
            val plugins = PluginService(p.project, emptyList(), emptyList(), emptyList(), emptyList())
            val rebuildService = ProjectRebuildService(ProjectBuilder(p.project), plugins, p.registry, Scene(p.content))
            val printed = ByteArrayOutputStream()
            // Standard input and output are swapped for the console's run and restored in finally,
            // so a failure inside it does not leave later tests without the real streams.
            val (input, out) = System.`in` to System.out
            // One contents command followed by end of input; reaching end of input is what lets
            // start return and the coroutineScope finish.
            System.setIn("contents\n".byteInputStream())
            System.setOut(PrintStream(printed))
            try {
                coroutineScope { Console(rebuildService, p.importer).start(this) }
            } finally {
                System.setIn(input)
                System.setOut(out)
            }

            assertContains(printed.toString(), "Content index:")
            // Each row is the id, four spaces, then the path relative to the content folder.
            assertContains(printed.toString(), "$id    level.vexn")
        }
    }
}
