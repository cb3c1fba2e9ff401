/*
 * Clock interface exposing frame count, elapsed and delta times, and timeline playback.
 */
package io.landedor.core.services

interface Time {
    val frames: Int
    val sinceStart: Float
    val sinceStartNanoseconds: Long
    val delta: Float
    val deltaNanoseconds: Long
    fun play(timeline: Timeline)
}
