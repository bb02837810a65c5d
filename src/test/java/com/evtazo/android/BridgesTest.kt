/*
 * Drives MainActivity's page bridges as the page's script would, posting JSON messages through
 * Page.post and reading the last message of each reply. Every message carries a running id, this
 * test's document id, the page URL, the op and, when one has been injected, the generation number
 * for that bridge. The Evaluated shadow records every script the app evaluates, and ask reads the
 * generation from those scripts. lastReply keeps the whole reply so a test can read an answer that
 * arrives after ask has returned. open clears the recorded scripts and sets the window-visibility
 * property before each activity starts, and hideWindows clears that property after every test.
 */
package com.evtazo.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebMessage
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The page's push registration, notification settings and call hand-off. */
@Config(shadows = [Evaluated::class])
class BridgesTest : AppTest() {
    /**
     * Sent as the document of every message unless ask is given another id through from. A
     * different id acts as a second page document.
     */
    private val document = UUID.randomUUID().toString()
    /**
     * Pre-incremented in ask, so ids run "1", "2", "3" across a whole test.
     */
    private var serial = 0
    /**
     * Replaced by each ask. A test reads it directly when the bridge answers later, as the
     * permission op does once the prompt is answered.
     */
    private lateinit var lastReply: Page.Reply

    private fun open(): Pair<MainActivity, WebView> {
        // The recorded lists live in a companion object and persist between tests, so they are
        // cleared first. Otherwise ask could read the generation from an earlier activity's
        // scripts.
        Evaluated.forget()
        // The window manager shows and focuses the resumed activity's window (Robolectric's are hidden by default).
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        // windowFocusChanged(true) after setup focuses the activity's window, which the property
        // above has made visible. The page therefore runs in a shown, focused window.
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup().windowFocusChanged(true).get()
        return activity to MainActivityTest.webView(activity).also { Page.load(it) }
    }

    /** The page's script sends op with its fields, and the generation injected before it, if any. */
    private fun ask(web: WebView, name: String, op: String, vararg fields: Pair<String, Any>, from: String = document): JSONObject? {
        val message = JSONObject().put("id", "${++serial}").put("document", from).put("url", web.url).put("op", op)
        // Takes the latest script that starts with window.__wv and names this bridge. The text
        // between its first '=' and the next ';' becomes the generation: a script
        // "window.__wvX=7;window.Name;" sends 7. Anything that is not a number there makes toLong
        // throw.
        Evaluated.scripts.lastOrNull { it.first.startsWith("window.__wv") && it.first.contains("window.$name;") }
            ?.let { message.put("generation", it.first.substringAfter('=').substringBefore(';').toLong()) }
        // Fields are added after the standard keys, so a field named id, op or document replaces
        // that key.
        fields.forEach { (key, value) -> message.put(key, value) }
        lastReply = Page.post(web, name, message.toString())
        // Only the reply's last message is parsed. The result is null when the bridge has posted
        // nothing back yet.
        return lastReply.last()?.let(::JSONObject)
    }

    @After
    fun hideWindows() { System.clearProperty("robolectric.areWindowsMarkedVisible") }

    @Test
    fun pushRegistrationConfigSaveInvalidate() {
        // Sets up WorkManager's test instance before the activity starts, so any WorkManager use
        // during this test goes to it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val (_, web) = open()
        // The token reported in this environment. The config reply must echo it, together with its
        // NotificationPolicy.digest.
        val token = FirebaseMessaging.getInstance().token.result!!
        val setup = "WoryvoCallSetupV23"
        val config = ask(web, setup, "config", "fingerprint" to FINGERPRINT)!!
        assertFalse(config.getBoolean("current"))
        assertEquals(token, config.getString("token"))
        assertEquals(NotificationPolicy.digest(token), config.getString("digest"))
        // The save sends back the digest and registration that the config reply just returned,
        // together with the device credentials and protocol 26.
        val save = arrayOf("fingerprint" to FINGERPRINT, "device" to DEVICE, "secret" to SECRET, "digest" to config.getString("digest"),
            "registration" to config.getLong("registration"), "notification_protocol" to 26)
        assertTrue(ask(web, setup, "save", *save)!!.getBoolean("saved"))
        assertEquals(GeneralNotifications.Binding(DEVICE, SECRET, FINGERPRINT), GeneralNotifications.binding(context))
        // Once the binding is stored, repeating the identical save is refused with the error
        // "binding".
        assertEquals("binding", ask(web, setup, "save", *save)!!.getString("error"))
        assertTrue(ask(web, setup, "invalidate")!!.getBoolean("cleared"))
        assertNull(GeneralNotifications.binding(context))
    }

    @Test
    fun notificationSettingsStatusAndChannelScreen() {
        // Permission and binding are both in place before launch, so status reports granted, an
        // enabled chat channel and this registered device.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bindDevice()
        val (activity, web) = open()
        val settings = "WoryvoNotificationSettingsV26"
        val status = ask(web, settings, "status", "fingerprint" to FINGERPRINT)!!
        assertEquals("granted", status.getString("permission"))
        assertTrue(status.getJSONObject("channels").getJSONObject("chat").getBoolean("enabled"))
        assertTrue(status.getBoolean("registered"))
        assertEquals(DEVICE, status.getString("device_id"))
        assertTrue(ask(web, settings, "settings", "module" to "chat")!!.getBoolean("opened"))
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, screen.action)
        assertEquals("evtazo_chat_v26", screen.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // An unknown module is refused with invalid_action.
        assertEquals("invalid_action", ask(web, settings, "settings", "module" to "nope")!!.getString("error"))
        // A permission answered after the system's prompt reports the binding too.
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, the permission op gives no answer yet. allow then grants the
        // pending request, and the answer arrives in lastReply.
        assertNull(ask(web, settings, "permission", "fingerprint" to FINGERPRINT))
        allow(activity)
        assertTrue(JSONObject(lastReply.last()!!).getBoolean("registered"))
    }

    @Test
    fun callHandOffClaimUpdateAndSecondDocument() {
        bindDevice()
        val (_, web) = open()
        val presentation = "WoryvoCallPresentationV25"
        val call = "PC-" + UUID.randomUUID().toString().replace("-", "")
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Posts the incoming-call notification tagged with the call id and id 1. It is posted
        // again before the update so that each later check sees a live notification removed.
        val ring = { notifications.notify(call, 1, Notification.Builder(context, "evtazo_incoming_calls_v1").setSmallIcon(R.drawable.ic_notification_evtazo).build()) }
        ring()
        val expires = System.currentTimeMillis() + 60_000
        assertTrue(ask(web, presentation, "hello")!!.getBoolean("allowed"))
        // The claim carries the fingerprint and an expiry one minute ahead. Once it is allowed,
        // the call's notification is gone.
        assertTrue(ask(web, presentation, "claim", "call" to call, "fingerprint" to FINGERPRINT, "expires" to expires)!!.getBoolean("allowed"))
        assertNull(shadowOf(notifications).getNotification(call, 1))
        // An alert queued natively for the call waits while the visible page holds it.
        val validated = CountDownLatch(1)
        // Queues a native alert with the credentials in "device:secret" form. The first lambda
        // counts down the latch if it is ever called.
        CallPresentation.enqueue(context, call, "$DEVICE:$SECRET", expires, true, { validated.countDown(); 1 }, { true })
        idleMainLooper()
        ring()
        assertTrue(ask(web, presentation, "update", "call" to call, "fingerprint" to FINGERPRINT, "state" to "ended")!!.getBoolean("allowed"))
        assertNull(shadowOf(notifications).getNotification(call, 1))
        // The latch stays closed for 300 ms, so the queued native alert never called its first
        // lambda while the page held the call.
        assertFalse(validated.await(300, TimeUnit.MILLISECONDS))
        // A hello from another document id on the same page gets neither allowed nor
        // documentReady.
        val other = ask(web, presentation, "hello", from = UUID.randomUUID().toString())!!
        assertFalse(other.getBoolean("allowed") || other.getBoolean("documentReady"))
    }
}

/** Keeps every script the app evaluates and every message it posts to the page, as the page sees them. */
@Implements(WebView::class)
class Evaluated : Page.Renderer() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Records the pair and then hands the script to Page.Renderer, so the page still runs it.
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    protected fun postWebMessage(message: WebMessage, target: Uri) {
        // Only records the message; nothing is passed on to the parent renderer.
        posted += message
    }

    companion object {
        /**
         * Static, so the lists are shared by every WebView and every test until forget clears
         * them.
         */
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
        val posted = mutableListOf<WebMessage>()
        fun forget() { scripts.clear(); posted.clear() }
    }
}
