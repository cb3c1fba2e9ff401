package io.landedor.graphics.voxels

import java.awt.Color
import java.awt.Robot
import java.io.File

/**
 * Reads pixels of the screen in a JVM of its own: the Kotlin compiler that the codegen tests run in
 * the test JVM declares that JVM headless, and AWT then refuses to read the screen there.
 */
object ScreenPixels {

    @JvmStatic
    fun main(args: Array<String>) {
        val robot = Robot()
        args.map(String::toInt).chunked(2).forEach { (x, y) -> println(robot.getPixelColor(x, y).rgb) }
    }

    fun read(vararg points: Pair<Int, Int>): List<Color> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val arguments = points.flatMap { listOf(it.first.toString(), it.second.toString()) }
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), ScreenPixels::class.java.name) + arguments)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val lines = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "Reading the screen failed" }
        return lines.map { Color(it.toInt()) }
    }
}
