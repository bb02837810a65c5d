/*
 * Stand-in for LiveKit's audio mixing (see io/livekit/android/LiveKit.kt): a callback whose
 * answer is mixed into the microphone's 16-bit buffer, and the program-audio capturer built on
 * the screen's MediaProjection. With no playback to capture on this host it hears silence.
 */
package io.livekit.android.audio

import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import java.nio.ByteBuffer

abstract class MixerAudioBufferCallback {
    class BufferResponse(val byteBuffer: ByteBuffer?)

    abstract fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse?

    fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long) {
        val extra = onBufferRequest(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)?.byteBuffer ?: return
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        for (i in 0 until minOf(bytesRead, extra.limit()) / 2) {
            val mixed = buffer.getShort(i * 2) + extra.getShort(i * 2)
            buffer.putShort(i * 2, mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
    }
}

class ScreenAudioCapturer(
    mediaProjection: MediaProjection,
    captureConfigurator: AudioPlaybackCaptureConfiguration.Builder.() -> Unit,
) : MixerAudioBufferCallback() {
    val configuration: AudioPlaybackCaptureConfiguration =
        AudioPlaybackCaptureConfiguration.Builder(mediaProjection).apply(captureConfigurator).build()
    private var gain = 1f
    private var released = false

    /**
     * In this stub the gain is only stored and never scales any buffer, whereas the SDK's screen
     * audio capturer applies its gain to the captured samples.
     */
    fun setGain(gain: Float) { this.gain = gain }

    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse? = if (released) null else BufferResponse(ByteBuffer.allocate(bytesRead).order(originalBuffer.order()))

    fun releaseAudioResources() { released = true }
}
