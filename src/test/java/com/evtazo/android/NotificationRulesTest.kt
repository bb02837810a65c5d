/*
 * Checks the rules that pushes and notifications rest on: NotificationPolicy's path, type and
 * expiry checks, and GeneralNotifications.parse and post, whose ledger allows one alert per job.
 * It runs NotificationWorker synchronously against the test back end to see which jobs it gives up
 * and which it retries. Its last test drives CallPush with call pushes while the back end refuses
 * or is down, then lists the calls and waits until only the one queued for retry rings.
 */
package com.evtazo.android

import androidx.work.ListenableWorker.Result
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The rules push and notifications rest on: NotificationPolicy, parse and the ledger, the worker's give-ups, the call inbox. */
class NotificationRulesTest : AppTest() {
    @Test
    fun policyTakesSafePathsTypesOfTheirModuleAndNearExpiries() {
        // Accepted: an absolute path under messages with a query.
        assertTrue(NotificationPolicy.safePath("/messages/42?tab=a"))
        // Refused: null, relative, protocol-relative and full URLs, dot segments, wrong case,
        // welcome, percent escapes, a fragment, an escaped newline and a backslash.
        for (path in listOf(null, "messages", "//voiceapp.example/messages", "https://voiceapp.example/messages", "/messages/../x",
            "/Messages", "/welcome", "/forum/%41", "/messages#top", "/messages?q=%0A", "/messages\\x"))
            assertFalse(path, NotificationPolicy.safePath(path))
        // A type is valid only in its own module.
        assertTrue(NotificationPolicy.validType("people", "friend.requested"))
        assertFalse(NotificationPolicy.validType("chat", "friend.requested"))
        assertFalse(NotificationPolicy.validType("calls", "message.received"))
        val now = System.currentTimeMillis()
        val week = 7L * 24 * 3600 * 1000
        // The expiry must be after now and at most a week ahead: now is false, now + 1 and now +
        // week are true, and one millisecond more is false.
        assertEquals(listOf(false, true, true, false), listOf(now, now + 1, now + week, now + week + 1).map { NotificationPolicy.validExpiry(it, now) })
    }

    @Test
    fun parseTakesWellFormedItemsAndTheLedgerPostsAJobOnce() {
        // Each fault changes one field of an otherwise valid notice, and parse refuses every one:
        // an id other than the job, a type from another module, a control character in the title,
        // a 1201-character body, a foreign URL, a past expiry and a missing preview.
        for (fault in listOf<(JSONObject) -> Unit>({ it.put("id", OTHER_JOB) }, { it.put("type", "friend.requested") },
            { it.put("title", "a\u0007") }, { it.put("body", "x".repeat(1201)) }, { it.put("url", "https://elsewhere.example/") },
            { it.put("expires", Instant.now().minusSeconds(1).toString()) }, { it.remove("preview") }))
            assertNull(GeneralNotifications.parse(notice().also(fault), JOB))
        bindDevice()
        val item = GeneralNotifications.parse(notice(), JOB)!!
        // The first post shows the notice; cancelAll then leaves no active notification for the
        // repeat to reuse.
        assertTrue(GeneralNotifications.post(context, GeneralNotifications.binding(context)!!, item))
        manager().cancelAll()
        // Already delivered under this binding: counted as posted, with no second alert.
        assertTrue(GeneralNotifications.post(context, GeneralNotifications.binding(context)!!, item))
        assertEquals(0, manager().activeNotifications.size)
    }

    @Test
    fun workerGivesUpStaleSpentOrUnknownJobsAndRetriesOutages() {
        bindDevice()
        val site = backend()
        site.notification(DEVICE, JOB, notice())
        val digest = GeneralNotifications.binding(context)!!.digest
        // Builds the worker with data that defaults to the bound device, its digest, an expiry a
        // minute ahead, no earlier attempts and JOB, and runs it synchronously.
        fun run(device: String = DEVICE, binding: String = digest, expires: Long = System.currentTimeMillis() + 60_000, attempts: Int = 0, job: String = JOB) =
            TestWorkerBuilder<NotificationWorker>(context, SynchronousExecutor(), workDataOf("device" to device, "binding" to binding,
                "job" to job, "expires" to expires), runAttemptCount = attempts).build().doWork()
        // Each run changes one input: another device, a different binding digest, an expiry of
        // now, six earlier attempts or an unknown job. Each ends in success without posting, and
        // the back end still holds the job.
        for (result in listOf(run(device = OTHER_DEVICE), run(binding = "0".repeat(64)), run(expires = System.currentTimeMillis()),
            run(attempts = 6), run(job = OTHER_JOB)))
            assertEquals(Result.success(), result)
        assertTrue(manager().activeNotifications.isEmpty() && site.hasJob(DEVICE, JOB))
        site.down(true)
        // While the back end is down the worker asks for a retry.
        assertEquals(Result.retry(), run())
        site.down(false)
        // With notifications turned off, the run succeeds without posting, and the job stays on
        // the back end.
        binding(context).edit().putBoolean("notificationActive", false).commit()
        assertEquals(Result.success(), run())
        assertTrue(manager().activeNotifications.isEmpty() && site.hasJob(DEVICE, JOB))
    }

    @Test
    fun callInboxRefusalsDropThePushAndOutagesRetryIt() {
        val site = backend()
        bindDevice()
        // The binding now names OTHER_DEVICE, which the back end does not yet know, so the first
        // push hits an unknown device.
        binding(context).edit().putString("device", OTHER_DEVICE).commit()
        val (unknown, refused, outage) = List(3) { callId() }
        val push = Robolectric.buildService(CallPush::class.java).create().get()
        push.onMessageReceived(RemoteMessage(ring(unknown, OTHER_DEVICE).extras!!))
        site.device(OTHER_DEVICE, "not-$SECRET")
        // The back end now knows the device with a different secret, so this push is refused; the
        // next one arrives during an outage.
        push.onMessageReceived(RemoteMessage(ring(refused, OTHER_DEVICE).extras!!))
        site.device(OTHER_DEVICE, SECRET)
        site.down(true)
        push.onMessageReceived(RemoteMessage(ring(outage, OTHER_DEVICE).extras!!))
        site.down(false)
        // Now the inbox lists all three: only the call queued for retry rings.
        listOf(unknown, refused, outage).forEach { site.call(OTHER_DEVICE, it, System.currentTimeMillis() + 60_000) }
        // Polls for up to 10 s while idling the main looper until the retried call's notification
        // appears.
        until { shadowOf(manager()).getNotification(outage, 1) }
        assertEquals(listOf(outage), manager().activeNotifications.map { it.tag })
    }

    private companion object {
        const val OTHER_JOB = "PJ-fedcba9876543210fedcba9876543210"
    }
}
