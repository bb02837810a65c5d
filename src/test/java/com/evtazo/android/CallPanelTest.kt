package com.evtazo.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.concurrent.TimeUnit.SECONDS
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** Answer or decline a call, as CallPush's notification starts RingActivity. */
class CallPanelTest : AppTest() {
    private val screens = mutableListOf<ActivityController<RingActivity>>()
    /**
     * A fresh id per test: "PC-" followed by the 32 hex digits of a random UUID without its
     * dashes.
     */
    private val call = "PC-" + UUID.randomUUID().toString().replace("-", "")
    private val site = "https://voiceapp.example"

    @After
    fun close() { screens.forEach { it.pause().stop().destroy() }; screens.clear() }

    @Test
    fun panelServedFromAssetsDrivesTheScreen() {
        val expires = System.currentTimeMillis() + 60_000
        val notifications = context.getSystemService(NotificationManager::class.java)
        // The call's notification, tagged with the call id and id 1, which accepting must cancel.
        notifications.notify(call, 1, Notification.Builder(context, channelId).setSmallIcon(android.R.drawable.sym_call_incoming).build())
        val screen = ring(intent("open", expires = expires))
        val web = web(screen)
        // The panel page for this call is served from the app as the main frame. Its script embeds
        // the call id, the action and the expiry from the intent.
        val page = fetch(web, "$site/__android_call_v23/$call", main = true)!!.data.reader().readText()
        assertTrue(page.contains("'$call', action = 'open', expiry = Number('$expires')"))
        val script = fetch(web, "$site/app/meydan-r22/livekit-client.umd.js")!!
        // The panel's client script is served byte for byte from the app's assets.
        assertArrayEquals(context.assets.open("livekit-client.umd.js").readBytes(), script.data.readBytes())
        // The call's own join POST is left to the network.
        assertNull(fetch(web, "$site/v1/private-talk/calls/$call/join", "POST"))
        // A path outside the call's API is answered locally with 403.
        assertEquals(403, fetch(web, "$site/v1/elsewhere")!!.statusCode)
        // Before the app holds RECORD_AUDIO, the page's microphone request is not granted.
        assertFalse(mic(web).granted)
        Page.post(web, "EvtazoCallPanel", "decision")
        Page.post(web, "EvtazoCallPanel", "accepted")
        assertNull(shadowOf(notifications).getNotification(call, 1))
        // Full screen turns the phone: the same screen goes on with its panel.
        Page.post(web, "EvtazoCallPanel", "fullscreen")
        // Landscape triggers a configuration change. The same activity instance comes back,
        // keeping the same web view and URL, which shows it was not recreated.
        RuntimeEnvironment.setQualifiers("+land")
        assertSame(screen, screens.last().configurationChange().get())
        assertFalse(screen.isFinishing)
        assertSame(web, web(screen))
        assertEquals("$site/__android_call_v23/$call", web.url)
        // Once the app holds RECORD_AUDIO, the same request is granted with exactly audio capture.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(mic(web).granted)
        // ended leaves the screen open; only finish closes it.
        Page.post(web, "EvtazoCallPanel", "ended")
        assertFalse(screen.isFinishing)
        Page.post(web, "EvtazoCallPanel", "finish")
        assertTrue(screen.isFinishing)
        // Completed natively: the same call's notification opens no panel again.
        assertTrue(ring(intent("open")).isFinishing)
    }

    @Test
    fun intentsReachOnlyTheirOwnLivePanel() {
        // An intent for a device other than the bound one finishes at once. So does an answer
        // whose expiry has already passed.
        assertTrue(ring(intent("open", "PD-" + "0".repeat(32))).isFinishing)
        assertTrue(ring(intent("answer", expires = System.currentTimeMillis() - 1)).isFinishing)
        // Built here rather than through ring, so the page has not loaded yet when the decline
        // intent arrives.
        val controller = Robolectric.buildActivity(RingActivity::class.java, intent("open")).also { bindDevice(); screens += it }.setup()
        val web = web(controller.get())
        controller.newIntent(intent("decline"))
        // A decline that arrives before the page loads is not evaluated. After Page.load it runs
        // as the page's decide('decline').
        assertFalse("${shadowOf(web).lastEvaluatedJavascript}".contains("decide"))
        Page.load(web)
        assertEquals("window.EvtazoCallPanelUI?.decide('decline')", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun ringingLastsUntilExpiryAtMostTwoMinutes() {
        val soon = ring(intent("open", expires = System.currentTimeMillis() + 30_000))
        idleMainLooper(29, SECONDS)
        assertFalse(soon.isFinishing)
        idleMainLooper(1, SECONDS)
        assertTrue(soon.isFinishing)
        close()
        val late = ring(intent("open", call = other(), expires = System.currentTimeMillis() + 300_000))
        idleMainLooper(119, SECONDS)
        assertFalse(late.isFinishing)
        idleMainLooper(1, SECONDS)
        assertTrue(late.isFinishing)
        close()
        val answered = ring(intent("answer", call = other(), expires = System.currentTimeMillis() + 300_000))
        idleMainLooper(180, SECONDS)
        assertFalse(answered.isFinishing)
    }

    @Test
    fun onlyTheCallsOwnApiPathsPass() {
        val web = web(ring(intent("open")))
        val calls = "$site/v1/private-talk/calls/$call"
        for (url in listOf("$site/v1/private-talk/incoming", calls, "$site/v1/private-talk/media/rtc/validate",
                "$site/v1/private-talk/media/rtc/v1/validate", "$calls/people/WV-ABCD1234/avatar"))
            assertNull(url, fetch(web, url))
        for (path in listOf("/v1/auth/browser-refresh", "/join", "/heartbeat", "/leave", "/decline"))
            // Paths starting with /v1 are appended to the site; the others are appended to this
            // call's base URL.
            assertNull(path, fetch(web, if (path.startsWith("/v1")) site + path else calls + path, "POST"))
        for ((url, method) in listOf("$calls/join" to "GET", calls to "POST", "$calls/leave" to "PUT",
                "$calls/people/WV-abcd1234/avatar" to "GET", "$calls/%6Aoin" to "POST", "$site/v1/private-talk/calls/${other()}/join" to "POST",
                "https://www.voiceapp.example/v1/private-talk/incoming" to "GET", "http://voiceapp.example/v1/private-talk/incoming" to "GET"))
            assertEquals(url, 403, fetch(web, url, method)!!.statusCode)
        assertEquals(403, fetch(web, "$site/v1/private-talk/incoming", main = true)!!.statusCode)
    }

    private fun other() = "PC-" + UUID.randomUUID().toString().replace("-", "")

    private fun intent(action: String, device: String = DEVICE, call: String = this.call, expires: Long = System.currentTimeMillis() + 60_000) =
        Intent(context, RingActivity::class.java).setData(Uri.parse("evtazo-call://$action/$call"))
            .putExtra("device", device).putExtra("expires", expires)

    private fun ring(intent: Intent): RingActivity {
        // Binds before each launch, so the screen starts with the test device bound.
        bindDevice()
        return Robolectric.buildActivity(RingActivity::class.java, intent).also { screens += it }.setup().get()
    }

    private fun web(screen: RingActivity) = MainActivityTest.views(screen.window.decorView).filterIsInstance<WebView>().first()

    /**
     * A request with no gesture, no redirect and no headers; only the URL, the method and the
     * main-frame flag vary.
     */
    private fun fetch(web: WebView, url: String, method: String = "GET", main: Boolean = false) =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * A microphone request from the site's origin for audio capture only. granted becomes true
     * only when grant receives exactly that one resource.
     */
    private class Mic : PermissionRequest() {
        var granted = false
        override fun getOrigin() = Uri.parse("https://voiceapp.example/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.contentEquals(arrayOf(RESOURCE_AUDIO_CAPTURE)) }
        override fun deny() {}
    }

    /**
     * Delivered through the chrome client installed on the screen's web view.
     */
    private fun mic(web: WebView) = Mic().also { shadowOf(web).webChromeClient.onPermissionRequest(it) }
}
