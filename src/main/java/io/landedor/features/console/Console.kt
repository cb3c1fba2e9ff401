package io.landedor.features.console

import io.landedor.features.builder.ProjectRebuildService
import io.landedor.features.content.ContentImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class Console(
    private val rebuildService: ProjectRebuildService,
    private val importer: ContentImporter,
) {
    suspend fun start(scope: CoroutineScope) {
        scope.launch {
            while (true) {
                print("landedor> ")
                // The read blocks, so it runs on the IO dispatcher outside this job, which can then
                // be cancelled while waiting; at end of input reading stops.
                val command = CoroutineScope(Dispatchers.IO).async { readlnOrNull() }.await() ?: break

                selectCommand(command)
            }
        }
    }

    private suspend fun selectCommand(command: String) {
        // Matching is exact, without trimming; any other input is ignored.
        when (command) {
            "build" -> rebuildService.build()
            "contents" -> importer.show()
        }
    }
}
