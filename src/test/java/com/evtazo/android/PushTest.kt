/*
 * Drives FCM token and data-push intents through CallPush under Robolectric and checks what
 * reaches the test back end and the notification manager. Each test binds the device and seeds the
 * back end, then hands intents to CallPush through handled, which builds the service once, sends
 * each intent as a numbered start command and waits until the service has stopped itself with the
 * last id. deliver follows a general notice from push to WorkManager job to posted notification.
 * The tap tests replay that notice's content intent through NotificationEntryActivity into
 * MainActivity and question the page's settings bridge through Page.post.
 */
package com.evtazo.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM's token and pushes reach CallPush, and a posted notice is tapped open. */
class PushTest : AppTest() {
    /**
     * With SynchronousExecutor, enqueued work runs on the thread that releases it, so deliver can
     * read the posted notification right after setAllConstraintsMet returns.
     */
    @Before
    fun startWorkManager() {
        // androidx.startup's provider does this on a device; the last test's instance is replaced.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun newTokenReachesTheBackEnd() {
        bindDevice()
        val site = backend()
        // The token Task's result is read directly, so the Task has to be complete by this point.
        val token = FirebaseMessaging.getInstance().token.result
        // The next service start recorded on the application has to be CallPush; handing that
        // intent to handled runs it as Android would.
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(CallPush::class.java.name, started.component?.className)
        handled(started)
        // The back end keeps the token per device, so the lookup is by DEVICE.
        assertEquals(token, site.token(DEVICE))
    }

    @Test
    fun noticePushIsFetchedPostedOnItsChannelAndAcknowledged() {
        // Every expected value traces back to notice(): the title, body and url it serves for JOB.
        val posted = deliver()
        assertEquals("evtazo_chat_v26", posted.channelId)
        assertEquals("Ayşe" to "Merhaba", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
            posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(NotificationEntryActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        // Acknowledgement shows as the back end no longer holding JOB for this device.
        assertFalse(backend().hasJob(DEVICE, JOB))
    }

    @Test
    fun tappedNoticeOpensTheAppWhosePageGetsItsUrl() {
        // The PendingIntent's saved intent stands for the tap, and it can be replayed more than
        // once.
        val tap = shadowOf(deliver().contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, open(tap)).setup()
        val web = MainActivityTest.webView(main.get())
        Page.load(web)
        // A real pending nonce with a fingerprint other than FINGERPRINT is refused as
        // unavailable, and no url is handed over.
        val wrong = settings(web, "open", "nonce" to settings(web, "pending").getString("nonce"), "fingerprint" to "0".repeat(64))
        assertTrue(wrong.getBoolean("unavailable"))
        // A second tap yields a fresh entry intent; newIntent delivers it to the MainActivity that
        // is already running.
        val again = open(tap)
        main.newIntent(again)
        val nonce = settings(web, "pending").getString("nonce")
        // The page's pending nonce is the one this latest tap carried under OPEN_EXTRA, which
        // replaces the first tap's nonce.
        assertEquals(again.getStringExtra(GeneralNotifications.OPEN_EXTRA), nonce)
        // With the right nonce and fingerprint the open answers the notice's url, "/messages/42"
        // from notice().
        assertEquals("/messages/42", settings(web, "open", "nonce" to nonce, "fingerprint" to FINGERPRINT).getString("url"))
        main.destroy()
    }

    @Test
    fun callPushTheInboxListsRingsWithAnswerAndDecline() {
        bindDevice()
        // Two fresh call ids; only the first is registered with the back end.
        val (listed, unlisted) = List(2) { callId() }
        // The listed call expires one minute from now, so it is still live when its ring is
        // handled.
        backend().call(DEVICE, listed, System.currentTimeMillis() + 60_000)
        // The unlisted ring goes first, so any notice it posted would appear among the active ones
        // checked below.
        handled(ring(unlisted), ring(listed))
        // Notifications are looked up by tag and id; a call notice uses its call id as tag and 1
        // as id.
        val posted = until { shadowOf(manager()).getNotification(listed, 1) }
        // The ring for a call the back end does not list posts nothing.
        assertEquals(listOf(listed), manager().activeNotifications.map { it.tag })
        // This host grants no full-screen intent; a call-style notice still has to request one.
        assertEquals(posted.contentIntent, posted.fullScreenIntent)
        val extras = posted.extras
        mapOf("open" to posted.contentIntent, "answer" to extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java),
            "decline" to extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)).forEach { (action, intent) ->
            val saved = shadowOf(intent).savedIntent
            assertEquals(RingActivity::class.java.name to "evtazo-call://$action/$listed", saved.component?.className to saved.dataString)
        }
    }

    /** A general notification's path: a push for another device, then one for the bound device, whose worker runs once online. */
    private fun deliver(): Notification {
        // The back end serves notice() for JOB before any push names it.
        bindDevice()
        backend().notification(DEVICE, JOB, notice())
        val expires = "expires" to Instant.now().plusSeconds(3600).toString()
        // The first push names a different job for OTHER_DEVICE (JOB with every '0' swapped for
        // 'e'); the second names JOB for DEVICE. Both expire an hour ahead.
        handled(fcm("notification" to JOB.replace('0', 'e'), "device" to OTHER_DEVICE, expires), fcm("notification" to JOB, "device" to DEVICE, expires))
        // The push for another device enqueued nothing.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(GeneralNotifications.WORK_TAG).get().single()
        // Marking the work's constraints met lets the synchronous executor run the worker now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // single() also proves the other device's push posted nothing.
        return shadowOf(manager()).allNotifications.single()
    }

    /** FCM delivers the intents to CallPush, as Android starts it; returns once it has handled them all. */
    private fun handled(vararg intents: Intent) {
        // The service is created with the first intent, and every intent, the first included, is
        // then sent as a start command with start ids 1 to n.
        val service = Robolectric.buildService(CallPush::class.java, intents[0]).create()
        intents.forEachIndexed { index, intent -> service.withIntent(intent).startCommand(0, index + 1) }
        // takeIf turns false into null, so the wait ends only when the service has stopped itself
        // with the last start id.
        until { (shadowOf(service.get()).stopSelfId == intents.size).takeIf { it } }
    }

    /** The tap, started as Android starts NotificationEntryActivity; answers the intent it opens MainActivity with. */
    private fun open(tap: Intent): Intent {
        val entry = Robolectric.buildActivity(NotificationEntryActivity::class.java, tap).setup().get()
        // Started activities other than MainActivity are skipped while waiting.
        return until { shadowOf(entry).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name } }
    }

    /**
     * Counter for message ids; each settings call in a test gets a new id.
     */
    private var request = 0

    /** The page's WoryvoNotificationSettingsV26 message, as notification-settings-v26.js sends it; answers the reply. */
    private fun settings(web: WebView, op: String, vararg fields: Pair<String, String>): JSONObject {
        // generation is a static field of NotificationSettings (hence getLong(null)); the message
        // must carry its current value.
        val generation = NotificationSettings::class.java.getDeclaredField("generation").apply { isAccessible = true }.getLong(null)
        val message = JSONObject().put("id", "${++request}").put("document", "page-0123456789abcdef").put("url", web.url)
            .put("generation", generation).put("op", op)
        fields.forEach { (key, value) -> message.put(key, value) }
        val reply = Page.post(web, "WoryvoNotificationSettingsV26", message.toString())
        // The bridge may answer asynchronously, so the test waits for a reply to arrive.
        return JSONObject(until { reply.last() })
    }
}

const val JOB = "PJ-0123456789abcdef0123456789abcdef"
const val OTHER_DEVICE = "PD-fedcba9876543210fedcba9876543210"

fun manager(): NotificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

/** The item the back end serves for job as GeneralNotifications.parse reads it. */
fun notice(job: String = JOB): JSONObject = JSONObject().put("id", job).put("module", "chat").put("type", "message.received")
    .put("title", "Ayşe").put("body", "Merhaba").put("url", "/messages/42").put("preview", true)
    .put("expires", Instant.now().plusSeconds(3600).toString())

/**
 * "PC-" followed by the 32 hex digits of a random UUID with its dashes removed.
 */
fun callId() = "PC-" + UUID.randomUUID().toString().replace("-", "")

/** The intent FCM delivers for a data push: the data as string extras. */
fun fcm(vararg data: Pair<String, String>): Intent =
    Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (key, value) -> putExtra(key, value) } }

/**
 * A call push for device that expires in 60 seconds.
 */
fun ring(call: String, device: String = AppTest.DEVICE) =
    fcm("call" to call, "device" to device, "expires" to Instant.now().plusSeconds(60).toString())
