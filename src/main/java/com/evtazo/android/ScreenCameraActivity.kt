/*
 * Shows the published camera feed full-screen behind a bottom control panel, and tries
 * Picture-in-Picture once after the first resume. A main-thread coroutine collects
 * ScreenCameraPreview.feed. Each new feed replaces the renderer, and a null feed closes the
 * activity. PiP changes only toggle the controls. After PiP has been entered once, stopping the
 * activity sends CAMERA_OFF to ScreenCastService.
 */
package com.evtazo.android

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Camera preview that tries to enter Picture-in-Picture on first resume and
 * hides its controls while in PiP. Stopping the camera (or closing PiP) turns
 * the camera off while screen sharing continues.
 */
class ScreenCameraActivity : Activity() {
    /**
     * Main.immediate keeps collection on the UI thread, which the view changes in the collector
     * need; the scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var root: FrameLayout
    private lateinit var controls: LinearLayout
    private lateinit var hint: TextView
    private var renderer: SurfaceViewRenderer? = null
    /**
     * The feed that renderer is attached to; detach clears both together.
     */
    private var current: ScreenCameraPreview.Feed? = null
    /**
     * One-shot flag, so only the first onResume tries PiP and later resumes do not re-enter it.
     */
    private var attemptPip = true
    /**
     * Sticky: set on the first PiP entry and never reset, which arms the camera-off in onStop.
     */
    private var enteredPip = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(0xCC211923.toInt())
        }
        hint = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 17f
            text = "Kameran yayında. Küçük pencereye geçip oyununu açabilirsin. Pencereyi kapatırsan kameran kapanır; ekran yayını sürer."
        }
        controls.addView(hint)
        controls.addView(Button(this).apply {
            text = "Küçük pencereye geç"
            setOnClickListener { enterPreview() }
        })
        controls.addView(Button(this).apply {
            text = "Kamerayı kapat"
            setOnClickListener { stopCamera(); finish() }
        })
        root.addView(controls, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        setContentView(root)
        scope.launch {
            // A StateFlow hands over its current value first, so a feed published before this
            // activity started is shown at once.
            ScreenCameraPreview.feed.collect { feed ->
                if (feed == null) { detach(); finish(); return@collect }
                // If the same Feed instance is already attached, the renderer is kept rather than
                // rebuilt.
                if (feed === current) return@collect
                // The old renderer is released before a new one is made, so root holds at most one
                // video view.
                detach()
                current = feed
                val view = SurfaceViewRenderer(this@ScreenCameraActivity)
                feed.room.initVideoRenderer(view)
                view.setMirror(true)
                // Index 0 puts the video under the controls panel, which was added earlier.
                root.addView(view, 0, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                feed.track.addRenderer(view)
                renderer = view
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (attemptPip) {
            attemptPip = false
            // Posting defers entry until the view is attached, and isFinishing covers a null feed
            // having closed the activity meanwhile.
            root.post { if (!isFinishing) enterPreview() }
        }
    }

    private fun enterPreview() {
        // With no feed or no PiP support, only the hint changes and the activity stays
        // full-screen.
        if (current == null || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            hint.text = "Bu cihazda küçük pencere açılamıyor. Kamera görüntün izleyicilere gönderilmeye devam eder."
            return
        }
        val granted = try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            // Returns false when the system refuses; any thrown exception is caught below and
            // reported in the hint.
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            hint.text = "Küçük pencere açılamadı. Kamera yayını sürüyor."
            return
        }
        if (!granted) hint.text = "Küçük pencere izni kapalı olabilir. Kamera yayını sürüyor."
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        // The OR keeps the flag true after the window leaves PiP.
        enteredPip = enteredPip || inPip
        controls.visibility = if (inPip) View.GONE else View.VISIBLE
    }

    private fun stopCamera() {
        // Nothing is sent to the service when no feed is published.
        if (ScreenCameraPreview.feed.value == null) return
        startService(Intent(this, ScreenCastService::class.java).setAction(ScreenCastService.CAMERA_OFF))
    }

    override fun onStop() {
        // Once PiP has been used, stopping the activity turns the camera off;
        // screen capture continues independently.
        if (enteredPip && !isChangingConfigurations) stopCamera()
        super.onStop()
    }

    private fun detach() {
        renderer?.let {
            // Failure to remove the view from the track is ignored, so the view is still removed
            // and released.
            runCatching { current?.track?.removeRenderer(it) }
            root.removeView(it)
            it.release()
        }
        renderer = null
        current = null
    }

    override fun onDestroy() {
        // Cancelling first stops the collector from attaching a new renderer after detach runs.
        scope.cancel()
        detach()
        super.onDestroy()
    }
}
