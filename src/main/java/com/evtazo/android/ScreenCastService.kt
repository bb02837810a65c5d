/*
 * Runs an Android foreground service that streams the phone screen into a LiveKit room, optionally
 * adding one audio track (microphone and/or captured playback audio) and the front camera. A START
 * intent begins a single session: it reads the options, promotes the service to the foreground and
 * launches publish. publish heartbeats through ScreenApi, connects the room, waits for screen
 * permission and then publishes the tracks. Later intents (MIC, PROGRAM, CAMERA_*) act only once
 * published is true, and show mirrors every state change into ScreenState and the notification.
 * end tears everything down exactly once, guarded by ending, and stops the service after
 * leaveRoomWithTimeout finishes.
 */
package com.evtazo.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock
import io.livekit.android.LiveKit
import io.livekit.android.audio.ScreenAudioCapturer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

class ScreenCastService : Service() {
    /**
     * Runs on the main dispatcher, so the coroutines here mutate fields on the same thread as
     * onStartCommand. SupervisorJob keeps one failing child, such as a camera change, from
     * cancelling the heartbeat or event collectors; onDestroy cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var rtc: Room? = null
    internal var api: ScreenApi? = null
    private var screen: LocalScreencastVideoTrack? = null
    internal var capture: ScreenAudioCapturer? = null
    private var audio: LocalAudioTrack? = null
    /**
     * Stays empty until START supplies the room extra; it is echoed into every ScreenState and
     * into the notification link.
     */
    private var roomId = ""
    /**
     * Set once by end and never reset, so a stopped instance ignores further START intents and
     * show calls.
     */
    internal var ending = false
    internal var published = false
    /**
     * Allows only one START per service instance; duplicate START intents return early.
     */
    private var started = false
    private var audioPermitted = false
    @Volatile internal var micOn = false
    @Volatile internal var programOn = false
    private var cameraTrack: LocalVideoTrack? = null
    private var cameraSink: VideoSink? = null
    @Volatile internal var lastCameraFrame = 0L
    internal var cameraPublished = false
    internal var cameraWanted = false
    /**
     * Serializes camera changes: at most one changeCamera runs its body at a time.
     */
    private var cameraBusy = false
    internal var cameraMessage = ""
    /**
     * Records whether the last startForeground call included the camera type, so changeCamera
     * promotes or demotes only when needed.
     */
    internal var foregroundHasCamera = false
    internal var rtcReconnecting = false
    @Volatile internal var lastProgramSignal = 0L
    private var sessionJob: Job? = null
    private var heartbeatJob: Job? = null
    internal var lastBeat = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                if (started || ending || intent == null) return START_NOT_STICKY
                started = true
                roomId = intent.getStringExtra("room").orEmpty()
                micOn = intent.getBooleanExtra("mic", false)
                // Playback capture needs API 29 (Q), so the option is dropped silently on older
                // devices.
                programOn = intent.getBooleanExtra("program", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                // The camera is wanted only if CAMERA was already granted before START; no
                // permission is requested here.
                cameraWanted = intent.getBooleanExtra("camera", false) &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                audioPermitted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                // Both audio sources record through RECORD_AUDIO, so without it the microphone and
                // program audio are both forced off.
                if (!audioPermitted) micOn = false
                if (!audioPermitted) programOn = false
                try {
                    getSystemService(NotificationManager::class.java)
                        .createNotificationChannel(NotificationChannel(CHANNEL, "Meydan ekran yayını", NotificationManager.IMPORTANCE_LOW))
                    // Promotion uses the already-adjusted mic and program flags, which decide
                    // whether the microphone type is included.
                    promote(cameraWanted)
                    show("connecting", "Yayın bağlantısı hazırlanıyor…")
                    val projection: Intent? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            intent.getParcelableExtra("projection", Intent::class.java)
                        else @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>("projection") as? Intent
                    // A missing or non-Intent projection throws here; the outer catch turns it
                    // into end with the Android-side failure message.
                    requireNotNull(projection)
                    // A missing origin or token makes !! throw, which also reaches the outer
                    // catch.
                    api = ScreenApi(intent.getStringExtra("origin")!!, roomId, intent.getStringExtra("token")!!)
                    sessionJob = scope.launch {
                        // Cancellation is rethrown so that end cancelling sessionJob is not
                        // mistaken for a failed start; any other exception ends the session with
                        // the start-failure message.
                        try { publish(projection) } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            end("Ekran yayını başlatılamadı. Odaya dönüp yeniden dene.")
                        }
                    }
                } catch (_: Exception) {
                    end("Android ekran yayınını başlatamadı. Odaya dönüp yeniden izin ver.")
                }
            }
            // Toggles recording in the audio device module rather than unpublishing the track, so
            // turning the microphone back on needs no new publish.
            MIC -> if (published && audioPermitted) {
                micOn = !micOn
                (rtc?.lkObjects?.audioDeviceModule as? JavaAudioDeviceModule)?.setAudioRecordEnabled(micOn)
                show("publishing", "Ekranın yayında.")
            }
            PROGRAM -> if (published && capture != null) {
                programOn = !programOn
                // Gain 0 mutes the capturer while keeping it alive, so the toggle is cheap and
                // reversible.
                capture?.setGain(if (programOn) 1f else 0f)
                show("publishing", "Ekranın yayında.")
            }
            // A CAMERA_ON that arrives while a change is in flight is dropped rather than queued.
            CAMERA_ON -> if (published && !cameraBusy) scope.launch { changeCamera(true) }
            CAMERA_OFF -> if (published) {
                // cameraWanted is cleared even while busy; an in-flight enable then releases its
                // freshly published track once it sees the flag.
                cameraWanted = false
                if (!cameraBusy) scope.launch { changeCamera(false) }
            }
            CAMERA_DENIED -> if (published) {
                cameraMessage = "Kamera izni verilmedi. Ekran ve ses yayını sürüyor."
                // Keeps the reconnecting phase if the room is reconnecting, so the denial message
                // does not hide it.
                show(if (rtcReconnecting) "reconnecting" else "publishing", "Ekranın yayında.")
            }
            STOP -> end("Ekran yayını durduruldu.")
        }
        return START_NOT_STICKY
    }

    private suspend fun publish(projection: Intent) {
        val screenApi = checkNotNull(api)
        // The first heartbeat runs before connecting; if it throws, the start fails through
        // sessionJob's catch.
        screenApi.post("heartbeat")
        lastBeat = SystemClock.elapsedRealtime()
        // The heartbeat runs in its own job so end can cancel it; lastBeat is seeded just before
        // so the loop starts from a fresh timestamp.
        heartbeatJob = scope.launch { heartbeatLoop(screenApi, this@ScreenCastService) }
        val room = LiveKit.create(applicationContext)
        rtc = room
        // Room events are collected in an untracked child; it stops only when the scope is
        // cancelled.
        scope.launch { collectRoomEvents(room, this@ScreenCastService) }
        room.connect(screenApi.origin.replace("https://", "wss://") + "/v1/meydan/media", screenApi.token)
        screenApi.post("share", JSONObject().put("enabled", true))
        // A room not ready in time ends the session as a failed start; withTimeout's own
        // cancellation would be rethrown by sessionJob and leave the session connecting.
        checkNotNull(withTimeoutOrNull(5_000) { waitForScreenPermission(room, this@ScreenCastService) })

        // The screencast captures at 1280×720 and up to 30 fps from the media projection granted
        // by the user.
        val track = room.localParticipant.createScreencastTrack(
            "LUMERA telefon ekranı",
            projection,
            LocalVideoTrackOptions(
                isScreencast = true,
                captureParams = VideoCaptureParameter(width = 1280, height = 720, maxFps = 30),
            ),
            null,
            VideoTrackListener(this@ScreenCastService),
        )
        // Stored before startCapture so end and onDestroy can stop the capture even if a later
        // publish step throws.
        screen = track
        track.startCapture()
        // publishVideoTrack reports failure as false; check converts that into an exception that
        // fails the start.
        check(room.localParticipant.publishVideoTrack(
            track,
            VideoTrackPublishOptions(source = Track.Source.SCREEN_SHARE),
        ))
        // A single audio track carries both sources, and it is created only if one was on at
        // START; with both off, later MIC or PROGRAM intents have no track to feed.
        if (audioPermitted && (micOn || programOn)) {
            val output = room.localParticipant.createAudioTrack("Ekran sesi ve mikrofon").also { audio = it }
            // The playback capturer reuses the screen track's media projection; requireNotNull
            // fails the start if the capturer is not a ScreenCapturerAndroid.
            if (programOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                capture = ScreenAudioCapturer(
                    requireNotNull((track.capturer as? ScreenCapturerAndroid)?.mediaProjection),
                    audioPlaybackCaptureConfigurer,
                )
            }
            // The buffer callback is attached before start and is handed the service itself.
            output.setAudioBufferCallback(ScreenCastServiceAudioCallback(this@ScreenCastService))
            (room.lkObjects.audioDeviceModule as? JavaAudioDeviceModule)?.setAudioRecordEnabled(micOn)
            output.start()
            check(room.localParticipant.publishAudioTrack(
                output,
                AudioTrackPublishOptions(source = Track.Source.SCREEN_SHARE_AUDIO),
            ))
        }
        // Set only after every mandatory publish has succeeded; this is what unlocks the toggle
        // intents.
        published = true
        // Runs inline; changeCamera turns ordinary camera errors into a message, so a camera
        // failure does not fail the screen session.
        if (cameraWanted) changeCamera(true)
        scope.launch { publishStatusLoop(this@ScreenCastService) }
        show("publishing", if (programOn) "Ekranın yayında. Oyun sesi uygulamanın izinlerine bağlıdır." else "Ekranın yayında.")
    }

    private suspend fun changeCamera(enabled: Boolean) {
        // No suspension happens between this check and setting cameraBusy, and both run on the
        // main dispatcher, so two launches cannot both pass.
        if (ending || cameraBusy) return
        cameraWanted = enabled
        cameraBusy = true
        cameraMessage = ""
        // Publishes the busy state immediately so the UI can show progress.
        show("publishing", "Ekranın yayında.")
        // failure holds a user-facing message for recoverable errors; controlled holds a throwable
        // that is rethrown only after cleanup and state reset.
        var failure: String? = null
        var controlled: Throwable? = null
        try {
            if (enabled) {
                // Enabling while a track already exists does nothing beyond refreshing state.
                if (cameraTrack == null) {
                    // Permission is rechecked because it can be revoked while the session runs.
                    check(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    // The foreground type gains the camera before capture starts, and only if the
                    // last promotion lacked it.
                    if (!foregroundHasCamera) promote(true)
                    val current = checkNotNull(rtc)
                    val track = current.localParticipant.createVideoTrack(
                        "LUMERA kamera",
                        LocalVideoTrackOptions(
                            position = CameraPosition.FRONT,
                            captureParams = VideoCaptureParameter(640, 360, 24),
                        ),
                    )
                    // Stored before capture starts so releaseCamera can clean up on any later
                    // failure.
                    cameraTrack = track
                    val firstFrame = CompletableDeferred<Unit>()
                    // complete is a no-op after the first frame; later frames only refresh
                    // lastCameraFrame.
                    val sink = VideoSink {
                        lastCameraFrame = SystemClock.elapsedRealtime()
                        firstFrame.complete(Unit)
                    }
                    cameraSink = sink
                    track.addRenderer(sink)
                    track.startCapture()
                    // Publish only once the camera has delivered a frame.
                    withTimeout(8_000) { firstFrame.await() }
                    check(current.localParticipant.publishVideoTrack(
                        track,
                        VideoTrackPublishOptions(source = Track.Source.CAMERA),
                    ))
                    // Covers CAMERA_OFF or end arriving during the frame wait or the publish: the
                    // new track is torn down instead of being advertised.
                    if (ending || !cameraWanted) {
                        releaseCamera()
                    } else {
                        cameraPublished = true
                        // The preview feed is exposed only for a track that is published and still
                        // wanted.
                        ScreenCameraPreview.feed.value = ScreenCameraPreview.Feed(roomId, current, track)
                    }
                }
            } else releaseCamera()
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must come
            // before the general cancellation catch or timeouts would be treated as real
            // cancellation.
            failure = "Kameradan görüntü alınamadı. İzni ve başka uygulamaları kontrol et. Ekran ve ses yayını sürüyor."
        } catch (cancelled: CancellationException) {
            // On real cancellation the camera is released and the cancellation rethrown; if the
            // release itself throws, that error is rethrown instead.
            controlled = try {
                releaseCamera()
                cancelled
            } catch (error: Throwable) {
                error
            }
        } catch (_: Exception) {
            failure = "Kamera açılamadı. İzni ve başka uygulamanın kamerayı kullanıp kullanmadığını kontrol et. Ekran ve ses yayını sürüyor."
        } catch (error: Throwable) {
            // Errors that are not Exceptions are not shown to the user; they are rethrown after
            // cleanup.
            controlled = error
        }
        // On a recoverable failure the camera is released and the wish turned off, so a later
        // CAMERA_ON starts from a clean state.
        if (failure != null) {
            try {
                releaseCamera()
                cameraWanted = false
                cameraMessage = failure
            } catch (error: Throwable) {
                controlled = error
            }
        }
        // Reached on every path, including the controlled ones, so a thrown error cannot leave the
        // camera permanently busy.
        cameraBusy = false
        if (!ending) {
            // Drops the camera foreground type once no camera track remains; runCatching keeps a
            // startForeground failure from escaping.
            if (cameraTrack == null && foregroundHasCamera) {
                runCatching { promote(false) }
            }
            show(if (rtcReconnecting) "reconnecting" else "publishing", "Ekranın yayında.")
        }
        controlled?.let { throw it }
    }

    // The foreground service types must cover every capture source in use.
    internal fun promote(withCamera: Boolean) {
        // Example: on API 30 with RECORD_AUDIO granted, micOn true and withCamera true, this
        // yields MEDIA_PROJECTION | MICROPHONE, and the camera type is then added below. Below API
        // 29 the types are 0 and the two-argument startForeground is used.
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                if (audioPermitted && (micOn || programOn || audio != null)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        } else 0
        // The camera foreground type exists only from API 30 (R).
        val finalTypes = if (withCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        } else types
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION, notification(), finalTypes)
        else startForeground(NOTIFICATION, notification())
        // Recorded after startForeground succeeds; if it throws, the old value stays.
        foregroundHasCamera = withCamera
    }

    internal fun releaseCamera() {
        // The preview feed is cleared before the track is stopped and disposed.
        ScreenCameraPreview.feed.value = null
        cameraPublished = false
        // Taking the track and nulling the field makes repeated calls harmless; each teardown step
        // is wrapped separately so one failure does not skip the rest.
        val track = cameraTrack.also { cameraTrack = null }
        if (track != null) {
            cameraSink?.let { runCatching { track.removeRenderer(it) } }
            runCatching { rtc?.localParticipant?.unpublishTrack(track) }
            runCatching { track.stopCapture() }
            runCatching { track.stop() }
            runCatching { track.dispose() }
        }
        cameraSink = null
    }

    internal fun show(phase: String, message: String) {
        // After end, show does nothing; end writes the final stopped state itself.
        if (ending) return
        ScreenState.state.value = ScreenState.State(
            roomId, phase, micOn, programOn, message, audio != null,
            capture != null,
            cameraPublished,
            cameraBusy, cameraMessage,
        )
        // The notification is refreshed only after START, when the channel exists and the service
        // has been promoted.
        if (started) getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification())
    }

    /**
     * Each notification button sends its action back to onStartCommand of this service.
     */
    private fun action(name: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code, Intent(this, ScreenCastService::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun notification(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_view)
        .setContentTitle("LUMERA · Ekran yayını")
        .setContentText(
            if (published) "Mikrofon: ${if (micOn) "açık" else "kapalı"} · Oyun sesi: ${if (programOn) "açık" else "kapalı"} · Kamera: ${if (cameraTrack == null) "kapalı" else "açık"}"
            else "Bağlantı hazırlanıyor",
        )
        .setContentIntent(PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://voiceapp.example/call?room=$roomId")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(Notification.Action.Builder(null, "Durdur", action(STOP, 1)).build())
        .apply {
            // The microphone and program buttons appear only when their track or capturer exists,
            // so they never toggle a source that was never set up.
            if (published && audio != null)
                addAction(Notification.Action.Builder(null, if (micOn) "Mikrofonu kapat" else "Mikrofonu aç", action(MIC, 2)).build())
            if (published && capture != null)
                addAction(Notification.Action.Builder(null, if (programOn) "Program sesini kapat" else "Program sesini aç", action(PROGRAM, 3)).build())
        }
        .build()

    internal fun end(message: String) {
        // Idempotent: the first call wins, and its message is the one shown.
        if (ending) return
        ending = true
        // published is cleared first so toggle intents arriving during teardown are ignored.
        published = false
        cameraWanted = false
        releaseCamera()
        // The cancelled publish rethrows its CancellationException instead of calling end again.
        sessionJob?.cancel()
        heartbeatJob?.cancel()
        runCatching { audio?.setAudioBufferCallback(null) }
        runCatching { audio?.stop() }
        runCatching { capture?.releaseAudioResources() }
        capture = null
        runCatching { screen?.stopCapture() }
        runCatching { screen?.stop() }
        runCatching { rtc?.disconnect() }
        runCatching { rtc?.release() }
        rtc = null
        // Written directly because show returns early once ending is true.
        ScreenState.state.value = ScreenState.State(roomId, "stopped", false, false, message)
        scope.launch {
            // leaveRoomWithTimeout runs to completion even if this coroutine is cancelled. Stopping the
            // service waits for it.
            withContext(NonCancellable) { leaveRoomWithTimeout(this@ScreenCastService) }
            // The notification is removed and the service stopped only after the leave call has
            // returned.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Cleanup runs again here because the system can destroy the service without end. After
        // end, rtc is null, so the room calls are skipped.
        releaseCamera()
        runCatching { audio?.setAudioBufferCallback(null) }
        runCatching { capture?.releaseAudioResources() }
        runCatching { screen?.stopCapture() }
        runCatching { rtc?.disconnect() }
        runCatching { rtc?.release() }
        scope.cancel()
        // Only when end never ran, so end's own stopped message is not overwritten.
        if (!ending) ScreenState.state.value =
            ScreenState.State(roomId, "stopped", false, false, "Yayın durduruldu.")
        super.onDestroy()
    }

    /**
     * The service is start-only; binding is not supported.
     */
    override fun onBind(intent: Intent?) = null
    companion object {
        const val START = "com.evtazo.screen.START"; const val STOP = "com.evtazo.screen.STOP"
        const val MIC = "com.evtazo.screen.MIC"
        const val PROGRAM = "com.evtazo.screen.PROGRAM"
        const val CAMERA_ON = "com.evtazo.screen.CAMERA_ON"
        const val CAMERA_OFF = "com.evtazo.screen.CAMERA_OFF"
        const val CAMERA_DENIED = "com.evtazo.screen.CAMERA_DENIED"
        /**
         * The same notification id is used by startForeground and notify, so each update replaces
         * the foreground notification.
         */
        private const val CHANNEL = "evtazo_screen_r1"; private const val NOTIFICATION = 3021
    }
}
