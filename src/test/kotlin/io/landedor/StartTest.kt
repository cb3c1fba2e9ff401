package io.landedor

import io.landedor.core.Project
import io.landedor.features.builder.ProjectBuilder
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Both mains, started as the README starts them, on a project whose own system stops the engine
 * after a few frames: the editor builds it from content/, the runtime loads it from build/libs.
 */
class StartTest {

    private val stopper = """
        package game

        import io.landedor.core.Engine
        import io.landedor.core.services.globalService
        import io.landedor.core.systems.LandedorSystem

        class StopAfterFrames : LandedorSystem {
            private var frames = 0

            override fun process() {
                if (++frames == 3) globalService<Engine>().stop()
            }
        }
    """.trimIndent()

    private fun newProject(): Path = createTempDirectory("landedor").resolve("game").also {
        it.resolve("content").createDirectories().resolve("StopAfterFrames.kt").writeText(stopper)
    }

    /**
     * Runs [mainClass] in a JVM of its own, as the README does, until it ends, and gives what it
     * printed. The console reads an empty input.
     */
    private fun start(mainClass: String, project: Path): String {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, project.toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        process.outputStream.close()
        val output = process.inputStream.readAllBytes().decodeToString()
        assertEquals(0, process.waitFor())
        return output.also(::print)
    }

    private fun assertStartedAndClosed(project: Path, output: String) {
        assertTrue(output.contains("Loading system class game.StopAfterFrames."))
        assertTrue(output.trim().endsWith("closing"))
        val engine = project.resolve("content/engine")
        assertTrue(engine.resolve("io.landedor.ui-imgui.meta").exists())
        assertTrue(engine.resolve("io.landedor.ui-imgui/ui.shader.meta").exists())
    }

    @Test
    fun theEditorBuildsTheProjectRunsItsSystemInTheLoopAndClosesWhenTheEngineStops() {
        val project = newProject()

        val output = start("io.landedor.MainKt", project)

        assertTrue(project.resolve("build/libs/game.jar").exists())
        assertStartedAndClosed(project, output)
    }

    @Test
    fun theRuntimeLoadsTheBuiltProjectRunsItsSystemInTheLoopAndClosesWhenTheEngineStops() {
        val project = newProject()
        ProjectBuilder(Project(project)).build()

        val output = start("io.landedor.RuntimeKt", project)

        assertStartedAndClosed(project, output)
    }
}
