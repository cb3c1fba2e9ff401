/*
 * Schedules one-shot events and interpolating clips at offsets from a start time, driven by
 * repeated process calls with the absolute time. Due items fire and move to past collections,
 * which start moves back to pending so the timeline can replay.
 */
package io.landedor.core.services

import java.util.PriorityQueue
import kotlin.math.min

class Timeline {
    private val events = PriorityQueue<TimelineEvent>()
    private val pastEvents = PriorityQueue<TimelineEvent>()
    private val clips = PriorityQueue<TimelineClip>()
    private val playingClips = mutableListOf<TimelineClip>()
    private val pastClips = PriorityQueue<TimelineClip>()

    private var startTime = 0f
    private var currentTime = 0f
    private var repeatAt = -1f
    private var stop = false

    /**
     * Resets every event and clip to pending, so a replay fires them all again.
     */
    fun start(time: Float) {
        startTime = time
        stop = false
        clips.addAll(playingClips + pastClips)
        playingClips.clear()
        pastClips.clear()
        events.addAll(pastEvents)
        pastEvents.clear()
    }

    fun stop() {
        stop = true
    }

    fun process(time: Float): Boolean {
        currentTime = time

        if (stop) return false

        while (events.isNotEmpty() && isInThePast(events.peek().atTime)) {
            val event = events.remove()
            event.action()
            pastEvents.add(event)
        }

        while (clips.isNotEmpty() && isInThePast(clips.peek().fromTime)) {
            playingClips.add(clips.remove())
        }
        playingClips.toList().forEach { clip ->
            val t = min(1f, (currentTime - startTime - clip.fromTime) / (clip.toTime - clip.fromTime))
            clip.action(t)
            if (isInThePast(clip.toTime)) {
                playingClips.remove(clip)
                pastClips.add(clip)
            }
        }

        // Restarts at the moment the repeat offset was reached, e.g. startTime 10 and repeat 5
        // restart at 15.
        if (repeatAt > 0 && isInThePast(repeatAt)) start(startTime + repeatAt)
        // Stays true while work remains; once a repeat is set it stays true until stop.
        return repeatAt > 0 || events.isNotEmpty() || clips.isNotEmpty() || playingClips.isNotEmpty()
    }

    fun at(time: Float, action: () -> Unit) {
        val event = TimelineEvent(time, action)
        // An event already behind the elapsed time goes straight to past and fires only after the
        // next start.
        when (isInThePast(event.atTime)) {
            true -> pastEvents
            false -> events
        }.add(event)
    }

    fun from(pair: Pair<Float, Float>, action: (t: Float) -> Unit) {
        val clip = TimelineClip(pair.first, pair.second, action)
        when {
            isInThePast(clip.toTime) -> pastClips
            isInThePast(clip.fromTime) -> playingClips
            else -> clips
        }.add(clip)
    }

    fun repeat(time: Float) {
        repeatAt = time
    }

    /**
     * Strictly before the elapsed time, so an item exactly at it waits for a later call.
     */
    private fun isInThePast(time: Float) = time < currentTime - startTime
}

fun timeline(builder: Timeline.() -> Unit): Timeline {
    val timeline = Timeline()
    timeline.builder()
    return timeline
}
