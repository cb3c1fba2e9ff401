/*
 * Runs a ContentWatcher over a temporary project and checks how it reacts to edits made while it
 * watches. A new file is imported, a changed file is imported again under the same id, and a lost
 * meta leads to a fresh id. A deleted file clears its index row and imported file. Ids arrive on
 * onContentImported, and steps that leave no id are polled through eventually.
 */
package io.landedor.features.content

import io.landedor.core.contents.scene.node
import io.landedor.core.contents.toTable
import io.landedor.core.filesystem.file
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ContentWatcherTest {

    @Test
    fun `content created, changed or deleted while watching is imported or removed`() = runBlocking {
        ContentProject().use { p ->
            val watcher = ContentWatcher(p.project, p.importer)
            // start blocks while watching, so it runs on the IO dispatcher and is stopped and
            // joined at the end of the test.
            val watching = launch(Dispatchers.IO) { watcher.start() }
            // The delay gives the watcher time to register the folder before the first write.
            delay(1000)
            val level = file(p.path("level.vexn"))

            p.editor.saveContent(p.content.create("level") { node() }.toTable(), level)
            // The first id sent is the new file's; if none arrives within 10 seconds the test
            // fails.
            val id = withTimeout(10_000) { p.onContentImported.receive() }
            settle(p)
            assertEquals("level", loadImported(file(p.imported(id))).rootContent.name)

            p.editor.saveContent(p.content.create("changed") { node() }.toTable(), level)
            assertEquals(id, withTimeout(10_000) { p.onContentImported.receive() })
            settle(p)
            assertEquals("changed", loadImported(file(p.imported(id))).rootContent.name)

            // Deleting the meta leaves the file without an id, so it is imported again under a
            // fresh one.
            p.path("level.vexn.meta").deleteExisting()
            val newId = withTimeout(10_000) { p.onContentImported.receive() }
            assertNotEquals(id, newId)
            eventually { p.importer.index.getAll().map { it.id } == listOf(newId) }

            // Deleting the source must empty the index and remove the imported file, and must not
            // recreate the meta.
            level.delete()
            eventually { p.importer.index.getAll().isEmpty() && !p.imported(newId).exists() }
            assertEquals(false, p.path("level.vexn.meta").exists())

            watcher.stop()
            watching.join()
        }
    }

    /**
     * Lets the watcher handle the events that one write of a file gives, and drops their ids.
     */
    private suspend fun settle(p: ContentProject) {
        // A 1.5 second wait, after which all ids queued so far are drained and thrown away.
        delay(1500)
        p.importedIds()
    }

    /**
     * The check is polled every 100 ms; after 10 seconds withTimeout throws and the test fails.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(100)
    }
}
