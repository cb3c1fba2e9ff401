package io.landedor.features.console

import io.landedor.features.builder.ProjectRebuildService
import io.landedor.features.content.ContentImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Console(
    private val rebuildService: ProjectRebuildService,
    private val content: ContentImporter,
) {
    suspend fun start(scope: CoroutineScope) {
        scope.launch {
            while (true) {
                print("landedor> ")
                // readln blocks, so it runs on the IO dispatcher; at end of input it throws.
                val command = withContext(Dispatchers.IO) { readln() }

                selectCommand(command)
            }
        }
    }

    private suspend fun selectCommand(command: String) {
        // Matching is exact, without trimming; any other input is ignored.
        when (command) {
            "build" -> rebuildService.build()
            "contents" -> content.show()
        }
    }
}
