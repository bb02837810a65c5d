/*
 * Mutes the mixer buffer when the mic is off, passes the request to the service's capture, and
 * records when the response carries signal.
 */
package com.evtazo.android

import android.os.SystemClock
import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer

internal class ScreenCastServiceAudioCallback(
    private val service: ScreenCastService
) : MixerAudioBufferCallback() {
    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse? {
        // Runs before capture, so capture receives the silenced buffer.
        if (!service.micOn) AudioSamplePolicy.silence(originalBuffer, audioFormat, bytesRead)
        val response = service.capture?.onBufferRequest(
            originalBuffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs
        )
        // A null response or buffer counts as no signal and leaves lastProgramSignal unchanged.
        if (response?.byteBuffer?.let { AudioSamplePolicy.hasSignal(it, audioFormat) } == true) {
            service.lastProgramSignal = SystemClock.elapsedRealtime()
        }
        return response
    }
}
