/*
 * One-shot callback at an offset, ordered by atTime for the Timeline's priority queues.
 */
package io.landedor.core.services

data class TimelineEvent(val atTime: Float, val action: () -> Unit): Comparable<TimelineEvent> {
    override fun compareTo(other: TimelineEvent) = when {
        atTime < other.atTime -> -1
        atTime > other.atTime -> 1
        else -> 0
    }
}
