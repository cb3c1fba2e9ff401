/*
 * Tests OpenALAudio playback on source 1: playing a sound again on that source restarts it, and
 * stop() leaves no current OpenAL context.
 */
package io.landedor.audio

import io.landedor.sound.SoundId
import org.junit.jupiter.api.Test
import org.lwjgl.openal.AL10.AL_FORMAT_MONO16
import org.lwjgl.openal.AL10.alBufferData
import org.lwjgl.openal.AL10.alGenBuffers
import org.lwjgl.openal.ALC10.alcGetCurrentContext
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OpenALAudioTest {

    @Test
    fun `a sound plays on a source until the audio is stopped`() {
        val audio = OpenALAudio()
        audio.setupSources(2)
        // 44100 samples at 44100 Hz last one second, so after the 200 ms sleep the playback time
        // must lie strictly between 0 and 1.
        val second = alGenBuffers().also { alBufferData(it, AL_FORMAT_MONO16, ShortArray(44100), 44100) }

        audio.play(SoundId(second), 1)
        Thread.sleep(200)
        val played = audio.playbackTime(1)
        audio.play(SoundId(second), 1)

        assertTrue(played > 0f && played < 1f, "played $played s")
        assertTrue(audio.playbackTime(1) < played)
        audio.stop()
        assertEquals(0L, alcGetCurrentContext())
    }
}
