/*
 * Stand-in for LiveKit's tracks (see io/livekit/android/LiveKit.kt). Capture runs on the main
 * looper: a started video track hands a frame to its sinks at its frame rate, a started audio
 * track hands 10 ms buffers of 48 kHz mono PCM to its callback, the microphone being a quiet tone
 * while the audio module records.
 */
package io.livekit.android.room.track

import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule

enum class CameraPosition { FRONT, BACK }

class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val position: CameraPosition? = null,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    var source: Source? = null
    @Volatile var stopped = false
        private set
    protected val handler = Handler(Looper.getMainLooper())

    open fun stop() { stopped = true; handler.removeCallbacksAndMessages(null) }
    fun dispose() = stop()
}

open class LocalVideoTrack(name: String, open val capturer: Any?, val options: LocalVideoTrackOptions) : Track(name) {
    private val sinks = mutableListOf<VideoSink>()
    private val frame = object : Runnable {
        override fun run() {
            val params = options.captureParams
            // Each frame holds only the capture width, height and a timestamp, with no pixels, and
            // is made on this timer whatever the capturer does; WebRTC's own VideoFrame wraps an
            // image buffer and comes from the capturer.
            sinks.toList().forEach { it.onFrame(VideoFrame(params.width, params.height, SystemClock.elapsedRealtimeNanos())) }
            handler.postDelayed(this, 1000L / params.maxFps)
        }
    }
    var capturing = false
        private set

    fun addRenderer(renderer: VideoSink) { sinks += renderer }
    fun removeRenderer(renderer: VideoSink) { sinks -= renderer }

    open fun startCapture() {
        check(!stopped && !capturing)
        capturing = true
        handler.post(frame)
    }

    open fun stopCapture() { capturing = false; handler.removeCallbacks(frame) }
    override fun stop() { stopCapture(); super.stop() }
}

/** Screen capture starts by turning the grant into a MediaProjection; onStop runs when it ends. */
class LocalScreencastVideoTrack(
    name: String,
    override val capturer: ScreenCapturerAndroid,
    options: LocalVideoTrackOptions,
    private val onStop: (Track) -> Unit,
) : LocalVideoTrack(name, capturer, options) {
    override fun startCapture() {
        capturer.startCapture()
        super.startCapture()
    }

    override fun stopCapture() {
        val wasCapturing = capturing
        super.stopCapture()
        capturer.stopCapture()
        if (wasCapturing) onStop(this)
    }
}

class LocalAudioTrack(name: String, private val module: JavaAudioDeviceModule) : Track(name) {
    private var callback: MixerAudioBufferCallback? = null
    private var sample = 0L
    private val chunk = object : Runnable {
        override fun run() {
            val buffer = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder())
            for (i in 0 until 480) {
                val value = if (module.recordEnabled) (1000 * sin(2 * Math.PI * 440 * sample / 48000)).toInt() else 0
                buffer.putShort(value.toShort())
                sample++
            }
            buffer.flip()
            callback?.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, 48000, 960, System.nanoTime())
            handler.postDelayed(this, 10)
        }
    }

    fun setAudioBufferCallback(callback: MixerAudioBufferCallback?) { this.callback = callback }

    fun start() { check(!stopped); handler.removeCallbacks(chunk); handler.post(chunk) }
}
