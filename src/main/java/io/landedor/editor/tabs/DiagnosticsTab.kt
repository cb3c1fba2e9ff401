/*
 * Each call to show draws a diagnostics panel with the graphics draw-call count, the keys pressed,
 * released and held this frame, and a rolling frames-per-second plot. setupSamples must run before
 * getSample and plot, because it fills the sample list with zeros so that removeFirst, max and min
 * always have data. getSample counts calls to show and, once more than sampleTime has passed,
 * shifts out the oldest rate and appends the new one.
 */
package io.landedor.editor.tabs

import imgui.ImGui
import imgui.ImVec2
import imgui.ImVec4
import imgui.extension.implot.ImPlot
import imgui.extension.implot.flag.ImPlotCol
import imgui.extension.implot.flag.ImPlotStyleVar
import imgui.flag.ImGuiCond
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.graphics.Graphics
import io.landedor.ui.Key

class DiagnosticsTab : EditorTab {

    override val name = "Diagnostics"
    private val time = globalService<Time>()
    private val graphics = globalService<Graphics>()
    private var frames = 0
    /**
     * Taken when the tab is constructed, so the first sample covers the time since then.
     */
    private var lastTime = time.sinceStart
    private val sampleCount = 100
    private val sampleTime = 0.1f
    /**
     * Fixed-length history of rates, oldest first, plotted against sampleNumbers.
     */
    private var framesPerSecondSamples: MutableList<Float> = mutableListOf()
    private var sampleNumbers = arrayOf<Int>()
    private val fill = ImVec4(0.5f, 0.2f, 0.5f, 0.2f)
    private val line = ImVec4(1f, 0.2f, 0.8f, 0.2f)

    override fun show() {
        graphicsData()
        ImGui.separator()
        inputRegistry()
        ImGui.separator()
        setupSamples()
        getSample()
        plot(framesPerSecondSamples.toTypedArray())
    }

    private fun graphicsData() {
        val diagnostics = graphics.diagnostics
        ImGui.text("Batches: ${diagnostics.drawCalls}")
    }

    private fun inputRegistry() {
        ImGui.text("Keys Pressed: ${filterKeys { key -> ImGui.isKeyPressed(key.value) }}")
        ImGui.text("Keys Pressed (repeat = false): ${filterKeys { key -> ImGui.isKeyPressed(key.value, false) }}")
        ImGui.text("Keys Released: ${filterKeys { key -> ImGui.isKeyReleased(key.value) }}")
        ImGui.text("Keys Down: ${filterKeys { key -> ImGui.isKeyDown(key.value) }}")
    }

    /**
     * Comma-separated Key.singleKeys that satisfy filter; an empty string when none do.
     */
    private fun filterKeys(filter: (Key) -> Boolean) =
        Key.singleKeys.filter(filter).joinToString(", ")

    private fun plot(samples: Array<Float>) {
        // The range is padded by 25% each way; samples between 50 and 80 give a y range of 37.5 to
        // 100. The list is never empty here, so max and min do not throw.
        val maxFPSWithOverflow = samples.max().times(1.25f)
        val minFPSWithUnderflow = samples.min().times(0.75f)
        // condition 1: apply the limits on every frame
        ImPlot.setNextPlotLimits(0.0, sampleCount.toDouble(), minFPSWithUnderflow.toDouble(), maxFPSWithOverflow.toDouble(), ImGuiCond.Always)
        if (ImPlot.beginPlot("FPS", "", "", ImVec2(-1f, 200f))) {
            // style color 1 is the fill, style var 0 the line weight, style color 0 the line
            ImPlot.pushStyleColor(ImPlotCol.Fill, fill)
            ImPlot.pushStyleVar(ImPlotStyleVar.LineWeight, 1.5f)
            ImPlot.pushStyleColor(ImPlotCol.Line, line)
            // Shades between the curve and y = 0, then draws the line on top.
            ImPlot.plotShaded("", sampleNumbers, samples, 0)
            ImPlot.plotLine("", sampleNumbers, samples, 0)
            // Pops undo the three pushes in reverse order and only run when beginPlot succeeded.
            ImPlot.popStyleColor()
            ImPlot.popStyleVar()
            ImPlot.popStyleColor()
            ImPlot.endPlot()
        }
    }

    private fun setupSamples() {
        // True only before the first fill, since getSample removes one value before adding one.
        if (framesPerSecondSamples.size != sampleCount) {
            (0 until sampleCount).also {
                sampleNumbers = it.toList().toTypedArray()
                framesPerSecondSamples = mutableListOf()
                framesPerSecondSamples.addAll(it.map { 0f })
            }
        }
    }

    private fun getSample() {
        val timePassed = time.sinceStart - lastTime
        frames++
        if (timePassed > sampleTime) {
            // Reset to now, not advanced by sampleTime, so overshoot is not carried over.
            lastTime = time.sinceStart
            framesPerSecondSamples.removeFirst()
            // Frames are divided by the time that really passed. For example, 7 frames in 0.1 s gives 70.
            framesPerSecondSamples.add(frames / timePassed)
            frames = 0
        }
    }
}
