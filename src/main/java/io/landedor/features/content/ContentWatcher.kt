/*
 * Mirrors file changes under the project's content directory into the importer, re-importing
 * created or modified files and removing deleted ones. start builds the watcher and suspends until
 * watching ends. stop closes it, and needs start to have run first because the watcher field is
 * lateinit.
 */
package io.landedor.features.content

import io.methvin.watcher.DirectoryChangeEvent
import io.methvin.watcher.DirectoryChangeEvent.EventType.CREATE
import io.methvin.watcher.DirectoryChangeEvent.EventType.DELETE
import io.methvin.watcher.DirectoryChangeEvent.EventType.MODIFY
import io.methvin.watcher.DirectoryChangeEvent.EventType.OVERFLOW
import io.methvin.watcher.DirectoryWatcher
import io.methvin.watcher.hashing.FileHasher
import io.landedor.core.Project
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await

class ContentWatcher(
  private val project: Project, private val importer: ContentImporter
) {
  private lateinit var watcher: DirectoryWatcher

  suspend fun start() {
    watcher = createWatcher()
    watcher.watchAsync().await()
  }

  fun stop() = watcher.close()

  private fun createWatcher(): DirectoryWatcher {
    val path = Path.of(project.content.toString())
    // Hashing by last-modified time means a change is detected from the file's timestamp rather
    // than by reading its contents.
    return DirectoryWatcher.builder().path(path).listener {
      // The watcher's listener is blocking, so each event is handled synchronously
      runBlocking { handleWatcherEvent(it) }
    }.fileHasher(FileHasher.LAST_MODIFIED_TIME).build()
  }

  private suspend fun handleWatcherEvent(event: DirectoryChangeEvent) {
    val path = Path.of(event.path().toString())
    when (event.eventType()) {
      CREATE -> importer.import(path)
      MODIFY -> importer.import(path)
      DELETE -> importer.remove(path)
      // Overflow is only logged; nothing is imported or removed for it.
      OVERFLOW -> println("Overflow at: $path")
      else -> println("Unexpected watch event.")
    }
  }
}
