/*
 * Declares audio playback over a configured count of indexed sources.
 */
package io.landedor.sound

interface Audio {
    fun setupSources(count: Int)
    fun play(sound: SoundId, sourceId: Int)
    fun playbackTime(sourceId: Int): Float
}
