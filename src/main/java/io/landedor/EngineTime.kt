package io.landedor

import io.landedor.core.services.Time
import io.landedor.core.services.Timeline

/**
 * The Loop's clock. [update] runs once a frame: it counts the frame, measures the time since the
 * previous one and advances the playing timelines.
 */
class EngineTime : Time {
    private val startNanoseconds = System.nanoTime()
    private var lastNanoseconds = startNanoseconds
    private val timelines = mutableListOf<Timeline>()

    override var frames = 0
        private set
    override var sinceStartNanoseconds = 0L
        private set
    override var deltaNanoseconds = 0L
        private set
    override val sinceStart: Float
        get() = sinceStartNanoseconds / NANOSECONDS_PER_SECOND
    override val delta: Float
        get() = deltaNanoseconds / NANOSECONDS_PER_SECOND

    fun update() {
        val now = System.nanoTime()
        frames++
        deltaNanoseconds = now - lastNanoseconds
        sinceStartNanoseconds = now - startNanoseconds
        lastNanoseconds = now
        // A timeline that has nothing left to play is dropped.
        timelines.removeAll { !it.process(sinceStart) }
    }

    override fun play(timeline: Timeline) {
        timeline.start(sinceStart)
        timelines.add(timeline)
    }

    companion object {
        private const val NANOSECONDS_PER_SECOND = 1_000_000_000f
    }
}
