package io.landedor.core

/**
 * The Landedor runtime environment. Runs until [stop] is called.
 * **There is currently no possibility to resume engine.**
 */
interface Engine {
    /**
     * Stopping is final. No method restarts the engine.
     */
    fun stop()
}
