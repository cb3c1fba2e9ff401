/*
 * Drives a scene through the registry and content service. It covers creation, saving to a vexn
 * file, import, loading by key and by id, cloning, use attachments and picking up a reimport. It
 * also checks that a three-level node tree saves and loads back with its parent links.
 * registry.clear after each sync means the loads that follow return objects read back from the
 * imported data, not the ones the test created.
 */
package io.landedor.features.content

import io.landedor.core.contents.attachments.EngineContentAttachment
import io.landedor.core.contents.save
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.node
import io.landedor.core.filesystem.dir
import io.landedor.core.filesystem.file
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertSame

class ContentRegistryTest {

    @Test
    fun `contents are created, saved, loaded, cloned, used and reloaded on reimport`() = runBlocking {
        ContentProject().use { p ->
            val level = p.content.create("level") { node() }
            level.attach(p.content.create("child") { node() })
            // The meta is made with the key game.level before the save, so the later loadByKey
            // finds the scene under that key.
            p.path("level.vexn").createOrOpenMetaFor("game.level")
            p.content.save(level, file(p.path("level.vexn")))
            p.importer.sync()
            val id = p.path("level.vexn").createOrOpenMetaFor().id
            p.registry.clear()

            val loaded: Node = p.content.loadByKey("game.level")
            assertEquals(id, loaded.id)
            assertEquals(listOf("child"), loaded.children.map { it.name })
            // A second load by id returns the very same object, not a new copy.
            assertSame(loaded, p.content.loadById<Node>(id))

            // A clone gets its own id but keeps the name, and is at once loadable by that new id.
            val clone = p.content.clone(loaded)
            assertNotEquals(id, clone.id)
            assertEquals("level", clone.name)
            assertSame(clone, p.content.loadById<Node>(clone.id))

            p.content.use<Node>().set(loaded)
            // An attachment built from the id alone resolves to the node that was set as used.
            assertSame(loaded, EngineContentAttachment<Node>(id).get())

            // The name saved to disk differs from the one left in memory, so only a reload can
            // make the in-memory node say renamed.
            loaded.name = "renamed"
            loaded.save()
            loaded.name = "level"
            // The modification time is pushed two seconds ahead so the file reads as changed since
            // its last import.
            Files.setLastModifiedTime(p.path("level.vexn"), FileTime.fromMillis(System.currentTimeMillis() + 2000))
            p.importer.import(p.path("level.vexn"))
            p.onContentImported.close()
            // notifyReimports runs after the channel holding the reimported id is closed, and the
            // node held since before the reimport then carries the saved name.
            p.registry.notifyReimports()
            assertEquals("renamed", loaded.name)
        }
    }

    @Test
    fun `a node tree saved to a vexn file loads back`() = runBlocking {
        ContentProject().use { p ->
            val root = p.content.create("root") { node() }
            val child = p.content.create("child") { node() }
            root.attach(child)
            child.attach(p.content.create("grandchild") { node() })
            p.content.save(root, dir(p.project.content))
            p.importer.sync()
            p.registry.clear()

            // The node is loaded from the imported data, with only its id taken from the meta.
            val loaded: Node = p.content.loadById(p.path("root.vexn").createOrOpenMetaFor().id)

            val loadedChild = loaded.children.single()
            assertEquals("child", loadedChild.name)
            assertEquals("grandchild", loadedChild.children.single().name)
            assertSame(loaded, loadedChild.parent)
        }
    }
}
