/*
 * Runs a coroutine frame loop. Each pass closes the previous graphics frame, opens a new one,
 * updates time, and runs the registered systems between UI begin and end calls, then yields.
 * Registrations and removals are queued and applied only after the systems have processed. Because
 * userInterface is lateinit, setup must be called before start. stop only sets a flag, which is
 * checked when the next frame begins.
 */
package io.landedor.features.loop

import io.landedor.EngineTime
import io.landedor.audio.OpenALAudio
import io.landedor.core.systems.LandedorSystem
import io.landedor.graphics.VulkanGraphics
import io.landedor.ui.UserInterface
import kotlinx.coroutines.yield

class Loop(
    private val graphics: VulkanGraphics,
    private val audio: OpenALAudio,
    private val time: EngineTime
) {
    private var systems = mutableListOf<LandedorSystem>()
    private var systemsToAdd = mutableListOf<LandedorSystem>()
    private var systemsToRemove = mutableListOf<LandedorSystem>()

    private var shouldStop = false

    private lateinit var userInterface: UserInterface

    fun setup(userInterface: UserInterface) {
        this.userInterface = userInterface
    }

    suspend fun start() {
        var first = true

        while (true) {
            // Every iteration after the first closes the frame begun before the yield.
            if (!first) {
                graphics.endFrame()
            } else {
                first = false
            }

            // If beginFrame fails or a stop was requested, audio and then graphics are shut down
            // and the loop exits without ending a frame.
            if (!graphics.beginFrame() || shouldStop) {
                audio.stop()
                graphics.stop()
                break
            }

            time.update()
            userInterface.beginFrame()
            processSystems()
            userInterface.endFrame()
            // Lets other coroutines on the same dispatcher run between frames.
            yield()
        }
    }

    fun stop() {
        shouldStop = true
    }

    fun register(system: List<LandedorSystem>) {
        systemsToAdd.addAll(system)
    }

    fun unregister(system: List<LandedorSystem>) {
        systemsToRemove.addAll(system)
    }

    private fun processSystems() {
        // A newly queued system is started this frame but first processed next frame, while a
        // system queued for removal still processes once before stop.
        systemsToAdd.forEach { it.start() }
        systems.forEach { it.process() }
        systemsToRemove.forEach { it.stop() }

        addSystems()
        removeSystems()
    }

    private fun addSystems() {
        systems.addAll(systemsToAdd)
        systemsToAdd.clear()
    }

    private fun removeSystems() {
        // Removes every element equal to a queued system.
        systems.removeAll(systemsToRemove)
        systemsToRemove.clear()
    }
}
