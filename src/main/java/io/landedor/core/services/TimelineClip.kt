/*
 * Time-ranged callback receiving progress t; ordering uses only fromTime, so clips with equal
 * starts compare equal.
 */
package io.landedor.core.services

class TimelineClip(val fromTime: Float, val toTime: Float, val action: (t: Float) -> Unit): Comparable<TimelineClip> {
    override fun compareTo(other: TimelineClip) = when {
        fromTime < other.fromTime -> -1
        fromTime > other.fromTime -> 1
        else -> 0
    }
}
