/*
 * Bridges a web page's EvtazoScreen messages to screen-casting requests handled by
 * ScreenCastService. The listener registered in init checks each message and then routes it.
 * prepare shows an options dialog, asks for any missing permissions and opens the system
 * screen-capture picker. The host activity must forward its results to onPermissionsResult and
 * onActivityResult, which store the granted projection intent, and start then hands that intent
 * with the room, origin, token and options to the service. Pending room, origin, request id,
 * projection and dialog serve one request at a time and are wiped by cancel(), which failures,
 * navigation, disposal and a 20-second timeout all reach.
 */
package com.evtazo.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Connects the page's EvtazoScreen messages to ScreenCastService. It holds at most one pending
 * request at a time and clears it through cancel().
 */
class ScreenBridge(private val activity: Activity, val web: WebView) {
    /**
     * Main.immediate keeps the state collector and the timeout on the main thread with the dialog
     * and activity calls, and SupervisorJob stops one failing child from cancelling the other;
     * dispose() cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Proxy of the most recently accepted message, so replies and state pushes go to whichever
     * frame spoke last; it is cleared on navigation and disposal.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var dialog: AlertDialog? = null
    private var projection: Intent? = null
    private var pendingRoom: String? = null
    private var pendingOrigin: String? = null
    /**
     * Empty while idle; both the timeout and start() compare the page's request id against it.
     */
    private var requestId = ""
    /**
     * elapsedRealtime is monotonic, so the 20-second window in start() is unaffected by wall-clock
     * changes.
     */
    private var readyAt = 0L
    private var mic = false
    private var program = false
    private var camera = false
    /**
     * Set while a camera permission request is outstanding; a non-null value blocks a second
     * request.
     */
    private var cameraPermissionRoom: String? = null
    /**
     * The listener stays registered, so this flag is what makes it drop messages after dispose().
     */
    private var disposed = false

    init {
        // Without this feature nothing is registered and nothing is collected, so the bridge never
        // talks to the page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                web,
                "EvtazoScreen",
                setOf("https://voiceapp.example", "https://www.voiceapp.example")
            ) { _, message, source, main, proxy ->
                if (disposed || !main || !OriginPolicy.trusted(source.toString())) return@addWebMessageListener
                val room = roomFromPage(web.url) ?: return@addWebMessageListener
                // Missing data falls back to 99999, so null messages and anything over 16,384
                // characters are dropped before parsing.
                if ((message.data?.length ?: 99999) > 16_384) return@addWebMessageListener
                // Parse errors and exceptions thrown by the handlers, such as getString or require
                // in start(), all end here as a generic failure reply.
                try {
                    val body = JSONObject(message.data.orEmpty())
                    if (body.optString("room") != room) return@addWebMessageListener
                    reply = proxy
                    when (body.optString("type")) {
                        "status" -> proxy.postMessage(stateJson())
                        "prepare" -> prepare(room, source.toString().trimEnd('/'), body.optString("request"))
                        "start" -> start(body)
                        "preview" -> if (ScreenCameraPreview.feed.value?.roomId == room) {
                            // The preview opens only when the feed's current value belongs to this
                            // page's room.
                            activity.startActivity(Intent(activity, ScreenCameraActivity::class.java))
                        }
                        "camera" -> cameraControl(room)
                        "mic" -> control(ScreenCastService.MIC)
                        "program" -> control(ScreenCastService.PROGRAM)
                        "stop" -> control(ScreenCastService.STOP)
                        "cancel" -> cancel()
                    }
                } catch (e: Exception) {
                    send("failed", "Ekran yayını komutu tamamlanamadı.")
                }
            }
            scope.launch {
                // Updates whose room is empty or matches the page's room are pushed; updates for
                // other rooms are withheld.
                ScreenState.state.collect { state ->
                    if (state.room.isEmpty() || state.room == roomFromPage(web.url)) reply?.postMessage(stateJson())
                }
            }
        }
    }

    private fun prepare(room: String, origin: String, id: String) {
        // An id outside 8 to 80 letters, digits or hyphens, or a request already pending, is
        // ignored without any reply.
        if (!id.matches(Regex("[a-zA-Z0-9-]{8,80}")) || pendingRoom != null) return
        if (ScreenState.state.value.phase in setOf("connecting", "publishing", "reconnecting")) {
            send("failed", "Önce mevcut ekran yayınını durdur.")
            return
        }
        pendingRoom = room
        pendingOrigin = origin
        requestId = id
        val labels = arrayOf(
            "Mikrofonumu da paylaş",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Oyun / uygulama sesini paylaş" else "Uygulama sesi Android 10 ve üstünde desteklenir",
            "Kameramı yayına ekle"
        )
        // Defaults are mic off, app audio on from Android 10 (Q), and camera off; the click
        // handler keeps index 1 false on older versions.
        val choices = booleanArrayOf(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, false)
        dialog = AlertDialog.Builder(activity)
            .setTitle("Telefon ekranını Meydan'da paylaş")
            .setMultiChoiceItems(labels, choices) { _, index, checked -> choices[index] = checked && (index != 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) }
            .setPositiveButton("Ekranı seç") { _, _ ->
                mic = choices[0]
                program = choices[1]
                camera = choices[2]
                val permissions = mutableListOf<String>()
                // Microphone and app-audio capture both need RECORD_AUDIO, so choosing either one
                // asks for it.
                if ((mic || program) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    permissions += Manifest.permission.RECORD_AUDIO
                if (camera && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    permissions += Manifest.permission.CAMERA
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    permissions += Manifest.permission.POST_NOTIFICATIONS
                // The answer comes back through onPermissionsResult with the PERMISSION code.
                if (permissions.isEmpty()) selectScreen() else activity.requestPermissions(permissions.toTypedArray(), PERMISSION)
            }
            .setNegativeButton("Vazgeç") { _, _ -> send("cancelled", "Ekran paylaşımı iptal edildi."); cancel() }
            .setOnCancelListener { send("cancelled", "Ekran paylaşımı iptal edildi."); cancel() }
            .create()
            .also(AlertDialog::show)
    }

    /**
     * Returns true when the code belongs to this bridge, so the activity can stop dispatching it.
     */
    fun onPermissionsResult(code: Int): Boolean {
        if (code == CAMERA_PERMISSION) {
            val room = cameraPermissionRoom
            cameraPermissionRoom = null
            // The camera change applies only if the page still shows the room and the running
            // broadcast is for that same room.
            if (room != null && room == roomFromPage(web.url) && room == ScreenState.state.value.room) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    control(ScreenCastService.CAMERA_ON)
                else control(ScreenCastService.CAMERA_DENIED)
            }
            return true
        }
        if (code != PERMISSION) return false
        // Denial downgrades the options instead of aborting: asking for mic and refusing it leads
        // to a screen-only share.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mic = false
            program = false
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) camera = false
        // The notification permission result is not checked, so the flow continues either way.
        selectScreen()
        return true
    }

    private fun selectScreen() {
        val room = pendingRoom
        // If the page has left the pending room, the request is dropped instead of opening the
        // picker.
        if (room == null || room != roomFromPage(web.url)) return cancel()
        try {
            val manager = activity.getSystemService(MediaProjectionManager::class.java)
            activity.startActivityForResult(manager.createScreenCaptureIntent(), PROJECTION)
        } catch (e: Exception) {
            send("failed", "Android ekran seçimini açamadı.")
            cancel()
        }
    }

    fun onActivityResult(code: Int, result: Int, data: Intent?): Boolean {
        if (code != PROJECTION) return false
        // cancel().let { true } clears the state and still reports the code as handled.
        val room = pendingRoom ?: return cancel().let { true }
        if (room != roomFromPage(web.url)) return cancel().let { true }
        if (result != Activity.RESULT_OK || data == null) {
            // send() runs before cancel() so the reply still carries the request id and room.
            send("cancelled", "Ekran paylaşımına izin verilmedi.")
            cancel()
            return true
        }
        projection = data
        // Starts the window checked in start(); for example, granting at 1,000 ms and starting at
        // 22,000 ms gives 21,000 > 20,000, so the start is refused.
        readyAt = SystemClock.elapsedRealtime()
        send("ready", if (mic || program) "Ekran izni alındı." else "Ekran izni alındı. Sesler kapalı.")
        val expected = requestId
        // Drop the granted projection if the page does not start within 20 seconds.
        scope.launch {
            delay(20_000)
            // The timer acts only if the same request is still pending and no start or cancel has
            // taken the projection.
            if (requestId == expected && projection != null) {
                send("failed", "Bağlantı süresi doldu. Yeniden dene.")
                this@ScreenBridge.cancel()
            }
        }
        return true
    }

    private fun start(body: JSONObject) {
        val intent = projection ?: return
        // A request id mismatch, a room change or an expired window cancels the whole request, and
        // the page must prepare again.
        if (body.optString("request") != requestId || pendingRoom != roomFromPage(web.url) ||
            SystemClock.elapsedRealtime() - readyAt > 20_000) return cancel()
        // getString throws when the token is absent, and require throws when its length falls
        // outside 32..8192; both surface as the listener's failure reply.
        val token = body.getString("token")
        require(token.length in 32..8192)
        val service = Intent(activity, ScreenCastService::class.java)
            .setAction(ScreenCastService.START)
            .putExtra("projection", intent)
            .putExtra("room", pendingRoom)
            .putExtra("origin", pendingOrigin)
            .putExtra("token", token)
            .putExtra("mic", mic)
            .putExtra("program", program)
            .putExtra("camera", camera)
        // The projection is cleared before the handoff, so the timer finds nothing to cancel.
        projection = null
        try {
            activity.startForegroundService(service)
            send("accepted", "Yayın başlatılıyor.")
        } catch (e: Exception) {
            send("failed", "Android yayın servisini başlatamadı.")
        }
        // Runs on success and failure alike; the service works from the extras, so the bridge's
        // pending fields are no longer needed.
        cancel()
    }

    /**
     * Commands reach the service only when the running broadcast's room equals the page's room and
     * its phase is active.
     */
    private fun control(action: String) {
        val room = roomFromPage(web.url)
        if (ScreenState.state.value.room != room) return
        if (ScreenState.state.value.phase !in setOf("connecting", "publishing", "reconnecting")) return
        activity.startService(Intent(activity, ScreenCastService::class.java).setAction(action))
    }

    private fun cameraControl(room: String) {
        val state = ScreenState.state.value
        // The camera toggles only while publishing and not busy; if it is on, it is turned off,
        // otherwise permission decides.
        if (state.room != room || state.phase != "publishing" || state.cameraBusy) return
        if (state.camera) return control(ScreenCastService.CAMERA_OFF)
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            control(ScreenCastService.CAMERA_ON)
        } else if (cameraPermissionRoom == null) {
            cameraPermissionRoom = room
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
        }
    }

    /**
     * Adds whether the device reports picture-in-picture support to the shared state JSON.
     */
    private fun stateJson() = JSONObject(ScreenState.state.value.json()).put(
        "previewSupported",
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    ).toString()

    /**
     * Request and room values are read at send time, so calling send after cancel() posts an empty
     * id and a null room.
     */
    private fun send(type: String, message: String) {
        reply?.postMessage(JSONObject().put("type", type).put("request", requestId)
            .put("room", pendingRoom).put("message", message).toString())
    }

    /**
     * Any navigation drops the pending request and reply channel, and reaching /account also stops
     * an active broadcast.
     */
    fun onNavigation(url: String) {
        cancel()
        reply = null
        cameraPermissionRoom = null
        if (Uri.parse(url).path == "/account" &&
            ScreenState.state.value.phase in setOf("connecting", "publishing", "reconnecting")) {
            activity.startService(Intent(activity, ScreenCastService::class.java)
                .setAction(ScreenCastService.STOP))
        }
    }

    private fun cancel() {
        projection = null
        pendingRoom = null
        pendingOrigin = null
        requestId = ""
        // Dismissing triggers no cancel listener, so the page gets no extra cancelled reply from
        // this.
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Call when the WebView is torn down; afterwards messages are ignored and coroutines are
     * stopped.
     */
    fun dispose() {
        disposed = true
        cancel()
        reply = null
        scope.cancel()
    }

    companion object {
        /**
         * Distinct request codes let the activity route results to the right handler.
         */
        private const val PERMISSION = 5301
        private const val PROJECTION = 5302
        private const val CAMERA_PERMISSION = 5303
        /**
         * Returns the room for /call?room=… or /canli/studyo/<room> on a URL that passes
         * OriginPolicy.trusted; for example, /canli/studyo/OB-ABC fails the 16-character pattern
         * and gives null.
         */
        fun roomFromPage(url: String?): String? {
            if (!OriginPolicy.trusted(url)) return null
            val uri = Uri.parse(url)
            val room = if (uri.path == "/call") uri.getQueryParameter("room")
            else Regex("^/canli/studyo/(OB-[A-Z0-9]{16})$").find(uri.path.orEmpty())?.groupValues?.get(1)
            return room?.takeIf { it.matches(Regex("OB-[A-Z0-9]{16}")) }
        }
    }
}
