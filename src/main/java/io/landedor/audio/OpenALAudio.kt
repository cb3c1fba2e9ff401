package io.landedor.audio

import io.landedor.sound.Audio
import io.landedor.sound.SoundId
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.lwjgl.openal.AL
import org.lwjgl.openal.AL10.AL_BUFFER
import org.lwjgl.openal.AL10.alDeleteSources
import org.lwjgl.openal.AL10.alGenSources
import org.lwjgl.openal.AL10.alGetSourcef
import org.lwjgl.openal.AL10.alSourcePlay
import org.lwjgl.openal.AL10.alSourceStop
import org.lwjgl.openal.AL10.alSourcei
import org.lwjgl.openal.AL11.AL_SEC_OFFSET
import org.lwjgl.openal.ALC
import org.lwjgl.openal.ALC10.alcCloseDevice
import org.lwjgl.openal.ALC10.alcCreateContext
import org.lwjgl.openal.ALC10.alcDestroyContext
import org.lwjgl.openal.ALC10.alcMakeContextCurrent
import org.lwjgl.openal.ALC10.alcOpenDevice
import org.lwjgl.system.MemoryUtil.NULL

/**
 * Audio through OpenAL on the default device. A SoundId is an OpenAL buffer name, and a source id
 * is the index of one of the sources made by setupSources.
 */
class OpenALAudio : Audio {
    private val device = alcOpenDevice(null as ByteBuffer?)
    private val deviceCapabilities = ALC.createCapabilities(device)
    private val context = alcCreateContext(device, null as IntBuffer?)
    private var sources = IntArray(0)

    init {
        // The context is made current before the AL capabilities are read from it.
        alcMakeContextCurrent(context)
        AL.createCapabilities(deviceCapabilities)
    }

    override fun setupSources(count: Int) {
        sources = IntArray(count).also { alGenSources(it) }
    }

    /**
     * A source takes a new buffer only while stopped, so whatever it plays is stopped first.
     */
    override fun play(sound: SoundId, sourceId: Int) {
        val source = sources[sourceId]
        alSourceStop(source)
        alSourcei(source, AL_BUFFER, sound.id)
        alSourcePlay(source)
    }

    /**
     * The playback time of the source: how far into its sound it is, in seconds.
     */
    override fun playbackTime(sourceId: Int): Float = alGetSourcef(sources[sourceId], AL_SEC_OFFSET)

    fun stop() {
        alDeleteSources(sources)
        alcMakeContextCurrent(NULL)
        alcDestroyContext(context)
        alcCloseDevice(device)
    }
}
