/*
 * Exercises screen sharing under Robolectric: the page inside MainActivity posts EvtazoScreen
 * messages through Page.post, the app asks for the microphone, the audio permission and a
 * screen-capture grant, and the resulting start intents are handed to ScreenCastService by
 * deliver, which creates the service on the first intent. Shared state lives in ScreenState.state
 * and ScreenCameraPreview.feed, which are reset before each test, and in Room.grants, which is
 * cleared afterwards together with the service. Tests move the main looper forward by whole
 * seconds to drive the heartbeat, and check the back end's record (heartbeats, shared, left) as
 * well as the phase. Other tests call ScreenBridge.roomFromPage, ScreenApi and AudioSamplePolicy
 * directly.
 */
package com.evtazo.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.SystemClock
import android.webkit.WebView
import android.widget.Button
import com.evtazo.backend.SiteBackend
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The page shares the phone's screen, then its camera, into the room's broadcast; then their rules. */
class ScreenShareTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * Null until the first deliver creates the service; destroy only runs when a service exists.
     */
    private var service: ServiceController<ScreenCastService>? = null

    /**
     * ScreenState and the preview feed are process-wide and outlive a test, so each test starts
     * from an empty state.
     */
    @Before
    fun idle() {
        ScreenState.state.value = ScreenState.State()
        ScreenCameraPreview.feed.value = null
    }

    /**
     * Room.grants is also process-wide; grants left over would decide the next test's room.
     */
    @After
    fun destroy() { service?.destroy(); Room.grants.clear() }

    @Test
    fun pageSharesTheScreenWithAudioTogglesItAndStops() {
        val site = open()
        val started = share()
        // Right after start the back end has seen exactly one heartbeat and marks the room as
        // shared.
        assertTrue(site.heartbeats(ROOM) == 1 && site.shared(ROOM))
        // Program audio was captured through the granted projection.
        assertTrue(state(started).run { getBoolean("mic") && getBoolean("programAvailable") })
        site.rotateRoomToken(ROOM, TOKEN.reversed())
        // Eight seconds of looper time let the next heartbeat run, and its answer carries the
        // rotated token into the service's ScreenApi.
        idleMainLooper(8, SECONDS)
        until { service!!.get().api!!.token == TOKEN.reversed() }
        // Each toggle is a page message whose effect reaches the service as a start intent, so
        // deliver follows each one.
        assertFalse(state(page("mic").also { deliver() }).getBoolean("mic"))
        assertFalse(state(page("program").also { deliver() }).getBoolean("program"))
        assertEquals("stopped", state(page("stop").also { deliver() }).getString("phase"))
        // The back end sees the room left once the broadcast stops.
        until { site.left(ROOM) }
    }

    @Test
    fun cameraJoinsTheBroadcastAndItsPreviewTurnsItOff() {
        val site = open()
        share()
        val camera = page("camera")
        // Asking for the camera prompts for the CAMERA runtime permission and nothing else.
        assertEquals(listOf(Manifest.permission.CAMERA), allow(activity))
        deliver()
        until { ScreenState.state.value.camera }
        assertTrue(state(camera).getBoolean("camera"))
        // The local participant's set of published sources, read again after later steps to see
        // tracks come and go.
        val published = ScreenCameraPreview.feed.value!!.room.localParticipant.published
        page("preview")
        // The preview message makes MainActivity start ScreenCameraActivity; the test builds it
        // from that intent.
        val preview = Robolectric.buildActivity(ScreenCameraActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // A short idle so the renderer has received a frame before lastFrame is checked.
        idleMainLooper(100, MILLISECONDS)
        val views = MainActivityTest.views(preview.window.decorView)
        assertNotNull(views.filterIsInstance<SurfaceViewRenderer>().single().lastFrame)
        views.filterIsInstance<Button>().first { it.text == "Kamerayı kapat" }.performClick()
        deliver()
        // Turning the camera off finishes the preview and unpublishes only the camera; the screen
        // share keeps publishing.
        assertTrue(preview.isFinishing && !ScreenState.state.value.camera && Track.Source.CAMERA !in published)
        assertTrue(Track.Source.SCREEN_SHARE in published && ScreenState.state.value.phase == "publishing")
        // The site ends the session: the next heartbeat is refused with 403 and the broadcast ends.
        site.endSession(ROOM)
        idleMainLooper(8, SECONDS)
        until { ScreenState.state.value.phase == "stopped" }
        // When the broadcast ends, every track is unpublished, the screen share included.
        assertTrue(published.isEmpty())
    }

    @Test
    fun startEndsWhenTheRoomGrantsNoScreenWithin5s() {
        val site = open()
        // The media server grants the camera alone, so the room never gets ready for the screen.
        Room.grants[TOKEN] = listOf(Track.Source.CAMERA)
        start()
        // Each pass moves time on by a second until the 5-second start window has run out and the
        // service has stopped.
        until { idleMainLooper(1, SECONDS); ScreenState.state.value.phase == "stopped" }
        assertEquals("Ekran yayını başlatılamadı. Odaya dönüp yeniden dene.", ScreenState.state.value.message)
        until { site.left(ROOM) }
    }

    @Test
    fun roomFromPageTakesOnlyTrustedCallAndStudioRooms() {
        // Accepted forms: the room query parameter on /call, or the last path segment after
        // /canli/studyo/, on the bare or www host.
        assertEquals(ROOM, ScreenBridge.roomFromPage("https://voiceapp.example/call?room=$ROOM"))
        assertEquals(ROOM, ScreenBridge.roomFromPage("https://www.voiceapp.example/canli/studyo/$ROOM"))
        // Rejected in turn: a foreign host, a lowercase room id, an extra path segment after the
        // room, and a path other than /call.
        for (url in listOf("https://elsewhere.example/call?room=$ROOM", "https://voiceapp.example/call?room=ob-0123456789abcdef",
            "https://voiceapp.example/canli/studyo/$ROOM/x", "https://voiceapp.example/meydan?room=$ROOM"))
            assertNull(url, ScreenBridge.roomFromPage(url))
    }

    @Test
    fun screenApiChecksRequestsAndCapsAnswersAt32Kb() {
        // A foreign origin, a short room id and a short token each fail construction.
        for (bad in listOf(listOf("https://elsewhere.example", ROOM, TOKEN), listOf(ORIGIN, "OB-1", TOKEN), listOf(ORIGIN, ROOM, "short")))
            assertThrows(IllegalArgumentException::class.java) { ScreenApi(bad[0], bad[1], bad[2]) }
        val api = ScreenApi(ORIGIN, ROOM, TOKEN)
        // An operation outside the API's set fails before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.post("delete") } }
        // A 40,000-character token makes the heartbeat answer larger than the 32 KB (32,768-byte)
        // cap.
        backend().apply { room(ROOM, TOKEN); rotateRoomToken(ROOM, "t".repeat(40_000)) }
        // The oversized answer is refused as a whole, so its token is not applied.
        assertThrows(IllegalStateException::class.java) { runBlocking { api.post("heartbeat") } }
        // The back end moved to the new token, which the capped answer never handed over.
        assertEquals(401, assertThrows(ScreenApi.Rejected::class.java) { runBlocking { api.post("share") } }.status)
    }

    @Test
    fun audioSamplesAreSilencedAndHeardPerEncoding() {
        val pcm8 = ByteBuffer.allocate(4)
        AudioSamplePolicy.silence(pcm8, AudioFormat.ENCODING_PCM_8BIT, 9)
        // 0x81 is 129, one step above the 128 midpoint of unsigned 8-bit PCM, and counts as quiet;
        // 0x7e is 126, two steps below, and counts as signal.
        assertFalse(AudioSamplePolicy.hasSignal(pcm8.put(3, 0x81.toByte()), AudioFormat.ENCODING_PCM_8BIT))
        assertTrue(AudioSamplePolicy.hasSignal(pcm8.put(3, 0x7e.toByte()), AudioFormat.ENCODING_PCM_8BIT))
        // Native byte order matches how the samples are read; -100 at byte 2 is below the 16-bit
        // threshold and 101 is above it.
        val pcm16 = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(2, -100)
        assertFalse(AudioSamplePolicy.hasSignal(pcm16, AudioFormat.ENCODING_PCM_16BIT))
        assertTrue(AudioSamplePolicy.hasSignal(pcm16.putShort(2, 101), AudioFormat.ENCODING_PCM_16BIT))
        AudioSamplePolicy.silence(pcm16, AudioFormat.ENCODING_PCM_16BIT, 2)
        // The 101 sample is still heard under ENCODING_DEFAULT, while AC3 is not reported as
        // signal.
        assertTrue(AudioSamplePolicy.hasSignal(pcm16, AudioFormat.ENCODING_DEFAULT))
        assertFalse(AudioSamplePolicy.hasSignal(pcm16, AudioFormat.ENCODING_AC3))
        // NaN does not count as signal, and neither does 0.003; -0.004 does, so a sample's size is
        // measured whatever its sign.
        val float = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putFloat(0, Float.NaN).putFloat(4, 0.003f)
        assertFalse(AudioSamplePolicy.hasSignal(float, AudioFormat.ENCODING_PCM_FLOAT))
        assertTrue(AudioSamplePolicy.hasSignal(float.putFloat(4, -0.004f), AudioFormat.ENCODING_PCM_FLOAT))
    }

    @Test
    fun heartbeatEndsOnRefusalWithdrawalOrA24sBlackout() {
        // The back end marks the screen withdrawn for ROOM, which only matters in the third case.
        val site = backend().apply { room(ROOM, TOKEN); withdrawScreen(ROOM) }
        // 401 (another token), 404 (no such room), then 200 with the screen withdrawn while published.
        for ((room, token) in listOf(ROOM to TOKEN.reversed(), "OB-NOSUCHROOM000000" to TOKEN, ROOM to TOKEN)) {
            // Marking the beat as published makes a withdrawn screen end the broadcast instead of
            // being ignored.
            beat(room, token).published = true
            idleMainLooper(8, SECONDS)
            until { ScreenState.state.value.phase == "stopped" }
        }
        // A healthy beat, after which the back end stops answering at all.
        beat(ROOM, TOKEN)
        site.stop()
        idleMainLooper(8, SECONDS)
        // Eight seconds without an answer bring the reconnecting phase; sixteen more, 24 s since
        // the last beat, end the broadcast.
        until { ScreenState.state.value.phase == "reconnecting" }
        idleMainLooper(16, SECONDS)
        until { ScreenState.state.value.phase == "stopped" }
    }

    /** A bare service whose heartbeat loop runs from now, its last beat just taken. */
    private fun beat(room: String, token: String): ScreenCastService {
        // Each bare service starts from an empty state, so the phase checked afterwards is its
        // own.
        ScreenState.state.value = ScreenState.State()
        val beating = Robolectric.buildService(ScreenCastService::class.java).create().get()
        val api = ScreenApi(ORIGIN, room, token).also { beating.api = it }
        // Stamping lastBeat now makes any blackout count from this moment.
        beating.lastBeat = SystemClock.elapsedRealtime()
        // The loop runs on the service's own scope, so destroying the service cancels it.
        beating.scope.launch { heartbeatLoop(api, beating) }
        return beating
    }

    private fun open(): SiteBackend {
        activity = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup().get()
        web = MainActivityTest.webView(activity)
        // Answers the permission prompt the app raises at start, before the room page loads.
        allow(activity)
        web.loadUrl("https://voiceapp.example/call?room=$ROOM")
        Page.load(web)
        // The back end only learns of the room and its token after the page has loaded.
        return backend().apply { room(ROOM, TOKEN) }
    }

    /** start's reply once publishing. */
    private fun share(): Page.Reply = start().also { until<Boolean> { ScreenState.state.value.phase == "publishing" } }

    /** prepare, the microphone chosen and granted, the screen picked, then start, delivered to the service. */
    private fun start(): Page.Reply {
        val prepared = page("prepare")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The first choice in the dialog is taken and confirmed, which then requests RECORD_AUDIO.
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), allow(activity))
        // The screen-capture request is answered with RESULT_OK and a projection token, the way
        // the system dialog would answer it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant())
        // prepare's reply ends with "ready" only after both the audio permission and the capture
        // grant.
        assertEquals("ready", JSONObject(prepared.last()).getString("type"))
        // The token is added to the start message as an extra JSON field.
        val started = page("start", ""","token":"$TOKEN"""")
        deliver()
        return started
    }

    /** What the system's screen-capture dialog hands back: a projection token under its extra. */
    private fun grant(): Intent {
        // The proxy is both an IBinder and an IMediaProjection: calls asking for either interface
        // get the proxy itself, booleans get true, ints 0 and everything else null, so calls on
        // the projection go through.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBinder::class.java, IMediaProjection::class.java)) { me, m, _ ->
            when (m.returnType) { IInterface::class.java, IBinder::class.java -> me; Boolean::class.java -> true; Int::class.java -> 0; else -> null }
        }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token as IBinder) })
    }

    /**
     * The request id is fixed; extra is spliced in just before the closing brace, e.g.
     * ,"token":"…".
     */
    private fun page(type: String, extra: String = "") =
        Page.post(web, "EvtazoScreen", """{"type":"$type","room":"$ROOM","request":"req-0001"$extra}""")

    /**
     * The reply's latest message, parsed as the screen state the page receives.
     */
    private fun state(reply: Page.Reply) = JSONObject(reply.last())

    /** Android hands the service the intent the app started it with; the first one creates it. */
    private fun deliver() {
        // The intent the app last used to start the service.
        val intent = shadowOf(app).nextStartedService
        // Later intents reach the running service with start id 2; the first one builds, creates
        // and starts it with start id 1.
        service?.get()?.onStartCommand(intent, 0, 2)
            ?: run { service = Robolectric.buildService(ScreenCastService::class.java, intent).create().startCommand(0, 1) }
        idleMainLooper()
    }

    /** Runs the main looper until done, while the app's calls to the back end finish on their threads. */
    companion object {
        const val ROOM = "OB-0123456789ABCDEF"
        const val ORIGIN = "https://voiceapp.example"
        const val TOKEN = "room-token-0123456789abcdefghijklmnop"
    }
}
