/*
 * Stand-in for the WebRTC classes that LiveKit's Android SDK ships (livekit.org.webrtc). The real
 * ones drive native WebRTC, cameras and GL surfaces, which a JVM host lacks; these keep only the
 * members the app calls: frames handed to sinks, a renderer view that shows the last frame, the
 * screen capturer's MediaProjection and the audio module's record switch.
 */
package livekit.org.webrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.view.SurfaceView

class VideoFrame(val width: Int, val height: Int, val timestampNs: Long)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    var initialized = false
    /** What the view shows: the last frame it was handed, until released. */
    @Volatile var lastFrame: VideoFrame? = null
        private set

    fun setMirror(value: Boolean) {}
    override fun onFrame(frame: VideoFrame) { if (initialized) lastFrame = frame }
    fun release() { initialized = false; lastFrame = null }
}

/** Turns the screen-capture grant into a MediaProjection when capture starts. */
class ScreenCapturerAndroid(private val context: Context, private val grant: Intent) {
    var mediaProjection: MediaProjection? = null
        private set

    fun startCapture() {
        mediaProjection = context.getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(Activity.RESULT_OK, grant)
    }

    fun stopCapture() { mediaProjection?.stop(); mediaProjection = null }
}
