/*
 * Takes push data for the registered device, queues background work, fetches and validates
 * notification content from the server, and posts it as a system notification. Every step first
 * checks the device binding stored in preferences and gives up once it no longer matches. resolve
 * produces the Item that post displays, and acknowledge reports a job back to the server. Posted
 * jobs are recorded in a delivery ledger so duplicates are skipped and invalidate can find them to
 * cancel. A tap is tracked through beginOpen, pending and finishOpen, which share one in-memory
 * Open and a lock with post and invalidate.
 */
package com.evtazo.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GeneralNotifications {
    /**
     * Equality compares device, secret and fingerprint, which is how current detects any change to
     * the stored registration. digest is recomputed from device and secret on every read.
     */
    data class Binding(val device: String, val secret: String, val fingerprint: String) {
        val digest: String get() = NotificationPolicy.bindingDigest(device, secret)
    }

    data class Item(
        val id: String,
        val title: String,
        val body: String,
        val url: String,
        val module: String,
        val type: String,
        val expires: Long,
        val preview: Boolean
    )

    /**
     * The single pending tap, kept only in memory; the nonce ties a later finishOpen to the
     * beginOpen call that created it.
     */
    data class Open(val nonce: String, val binding: Binding, val id: String, val expires: Long)

    const val WORK_TAG = "evtazo-general-notifications-v26"
    const val OPEN_EXTRA = "com.evtazo.android.notification_open"

    /**
     * Serializes invalidate, post, beginOpen and finishOpen, so a notification cannot be posted
     * and an open cannot be recorded partway through an invalidation.
     */
    private val lock = Any()
    /**
     * Redirects are not followed, so a 3xx reply reaches resolve as an unsuccessful response and
     * yields null; callTimeout caps the whole call, body included, at 7 seconds.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(7, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Volatile because pending reads it without the lock while the other methods write it under
     * the lock.
     */
    @Volatile
    private var open: Open? = null

    private fun prefs(context: Context) =
        context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)

    /**
     * Keys are "digest:job" and values are the item's expiry in epoch millis; post reads them to
     * skip duplicates, and invalidate reads them to find notifications to cancel.
     */
    private fun ledger(context: Context) =
        context.getSharedPreferences("notification_delivered_v26", Context.MODE_PRIVATE)

    /**
     * For example, "chat" becomes "evtazo_chat_v26"; the same id is used both to create the
     * channel and to post to it.
     */
    fun channel(module: String) = "evtazo_${module}_v26"

    /**
     * Insertion order is kept, so channels are created and reported in this order, and only these
     * modules get a channel.
     */
    private val labels = linkedMapOf(
        "chat" to R.string.notifications_channel_chat,
        "people" to R.string.notifications_channel_people,
        "feed" to R.string.notifications_channel_feed,
        "circles" to R.string.notifications_channel_circles,
        "forum" to R.string.notifications_channel_forum,
        "meydan" to R.string.notifications_channel_meydan,
        "events" to R.string.notifications_channel_events,
        "education" to R.string.notifications_channel_education,
        "work" to R.string.notifications_channel_work,
        "business" to R.string.notifications_channel_business,
        "market" to R.string.notifications_channel_market,
        "library" to R.string.notifications_channel_library
    )

    @JvmStatic
    fun channels(context: Context): JSONObject {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel is allowed by the platform and does not override
        // importance the user has changed, so this can run before every post.
        labels.forEach { (module, labelResource) ->
            manager.createNotificationChannel(
                NotificationChannel(
                    channel(module),
                    context.getString(labelResource),
                    if (module == "chat") NotificationManager.IMPORTANCE_HIGH
                    else NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // enabled is true when app-wide notifications are on and the module's channel importance
        // is not NONE.
        return JSONObject().apply {
            labels.keys.forEach { module ->
                put(
                    module,
                    JSONObject()
                        .put("id", channel(module))
                        .put(
                            "enabled",
                            manager.areNotificationsEnabled() &&
                                manager.getNotificationChannel(channel(module))?.importance !=
                                NotificationManager.IMPORTANCE_NONE
                        )
                )
            }
        }
    }

    @JvmStatic
    fun binding(context: Context): Binding? {
        val registered = prefs(context)
        val device = registered.getString("device", "").orEmpty()
        val secret = registered.getString("secret", "").orEmpty()
        val fingerprint = registered.getString("sessionFingerprint", "").orEmpty()
        // Any failed check yields null, for example a 31-character secret or a protocol value
        // other than 26.
        return if (
            !registered.getBoolean("notificationActive", false) ||
            registered.getInt("notificationProtocol", 0) != 26 ||
            !NotificationPolicy.validDevice(device) || secret.length !in 32..128 ||
            !NotificationPolicy.validFingerprint(fingerprint)
        ) null else Binding(device, secret, fingerprint)
    }

    /**
     * Rereads preferences on each call, so it turns false after invalidate or once the stored
     * device, secret or fingerprint differs from expected.
     */
    fun current(context: Context, expected: Binding) = binding(context) == expected

    @JvmStatic
    fun invalidate(context: Context): Operation = synchronized(lock) {
        // commit writes synchronously, so a binding read right afterwards already sees the flag
        // cleared and every current check fails.
        prefs(context).edit().putBoolean("notificationActive", false).commit()
        open = null
        val manager = context.getSystemService(NotificationManager::class.java)
        // Rebuilds each notification tag from a "digest:job" key with the same 16-character digest
        // prefix that tag uses; keys that fail validation are skipped.
        ledger(context).all.keys.forEach { key ->
            val digest = key.substringBefore(':')
            val job = key.substringAfter(':', "")
            if (NotificationPolicy.validFingerprint(digest) && NotificationPolicy.validJob(job)) {
                manager.cancel("evtazo-notice-${digest.take(16)}-$job", 26)
            }
        }
        // This second pass catches posted notifications with this id and tag prefix that the
        // ledger does not list.
        manager.activeNotifications
            .filter { it.id == 26 && it.tag?.startsWith("evtazo-notice-") == true }
            .forEach { manager.cancel(it.tag, 26) }
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
    }

    @JvmStatic
    fun receive(context: Context, data: Map<String, String>, expedited: Boolean) {
        // Data is dropped silently when there is no binding, no job, an expiry that does not
        // parse, a different device, or an invalid job or expiry.
        val active = binding(context) ?: return
        val job = data["notification"] ?: return
        // Expects an ISO-8601 instant; a missing value throws inside runCatching and the data is
        // dropped.
        val expires = runCatching { Instant.parse(data["expires"]).toEpochMilli() }.getOrNull()
            ?: return
        if (
            data["device"] != active.device || !NotificationPolicy.validJob(job) ||
            !NotificationPolicy.validExpiry(expires, System.currentTimeMillis())
        ) return
        // The worker receives the binding digest, never the secret.
        val work = OneTimeWorkRequestBuilder<NotificationWorker>()
            .setInputData(
                workDataOf(
                    "device" to active.device,
                    "binding" to active.digest,
                    "job" to job,
                    "expires" to expires
                )
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag(WORK_TAG)
        // Expedited work is requested only on API 31 and up; once the expedited quota runs out,
        // the request runs as ordinary work instead.
        if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            work.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        // The unique name combines digest and job, and KEEP ignores a repeat push while work for
        // the same job is still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "notice-${active.digest}-$job",
            ExistingWorkPolicy.KEEP,
            work.build()
        )
    }

    /**
     * A missing key, a wrong type or a bad instant throws and becomes null through runCatching.
     */
    fun parse(value: JSONObject, expectedJob: String): Item? = runCatching {
        val expires = Instant.parse(value.getString("expires")).toEpochMilli()
        val module = value.getString("module")
        val type = value.getString("type")
        val title = value.getString("title")
        val body = value.getString("body")
        val path = value.getString("url")
        // For example, a 181-character title or a tab in the body is rejected; newline is the only
        // control character allowed, and only in the body.
        if (
            value.getString("id") != expectedJob || !NotificationPolicy.validJob(expectedJob) ||
            !NotificationPolicy.validModule(module) || !NotificationPolicy.validType(module, type) ||
            title.length !in 1..180 || body.length > 1_200 ||
            title.any { it.code < 32 } || body.any { it.code < 32 && it != '\n' } ||
            !NotificationPolicy.safePath(path) ||
            !NotificationPolicy.validExpiry(expires, System.currentTimeMillis()) ||
            !value.has("preview")
        ) null else Item(expectedJob, title, body, path, module, type, expires, value.getBoolean("preview"))
    }.getOrNull()

    @Throws(IOException::class)
    fun resolve(context: Context, active: Binding, job: String): Item? {
        // The binding is checked here and again after the response, so a registration change
        // during the request discards the result.
        if (!current(context, active) || !NotificationPolicy.validJob(job)) return null
        val request = Request.Builder()
            .url("https://voiceapp.example/v1/webpush/devices/${active.device}/notifications/$job")
            .header("X-Evtazo-Device", active.secret)
            .header("Cache-Control", "no-store")
            .build()
        val item = http.newCall(request).execute().use { response ->
            when {
                // These codes give null without a retry, while 429 and 5xx throw IOException,
                // leaving any retry to the caller.
                response.code in setOf(400, 401, 403, 404, 410) -> null
                response.code == 429 || response.code >= 500 ->
                    throw IOException("notification temporarily unavailable")
                !response.isSuccessful -> null
                else -> {
                    val source = response.body?.source() ?: return@use null
                    // Bodies larger than 64 KiB are rejected.
                    source.request(65_537)
                    // request buffers up to 65,537 bytes, so a buffer larger than 65,536 means the
                    // body exceeds the limit; a body of exactly 65,536 bytes passes.
                    if (source.buffer.size > 65_536) return@use null
                    // parse is given the requested job, so a body whose id names another job
                    // yields null.
                    runCatching { parse(JSONObject(source.readUtf8()), job) }.getOrNull()
                }
            }
        }
        return if (current(context, active)) item else null
    }

    /**
     * The notification tag uses only the first 16 characters of the digest; invalidate rebuilds
     * the same format from ledger keys.
     */
    private fun tag(active: Binding, job: String) =
        "evtazo-notice-${active.digest.take(16)}-$job"

    @JvmStatic
    fun post(context: Context, active: Binding, item: Item): Boolean = synchronized(lock) {
        // Nothing is posted for a stale binding or an expired item.
        if (!current(context, active) || item.expires <= System.currentTimeMillis()) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        // Makes sure the module's channel exists before its importance is read and the
        // notification is posted.
        channels(context)
        if (!manager.areNotificationsEnabled()) return false
        val target = manager.getNotificationChannel(channel(item.module))
        if (target?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val delivery = ledger(context)
        val key = "${active.digest}:${item.id}"
        // A ledger entry that has not expired means this job was already shown, and true is
        // returned so the caller treats it as delivered.
        if (delivery.getLong(key, 0) > System.currentTimeMillis()) return true
        // The data URI is unique per digest and job. PendingIntents compare data, so even with
        // request code 0 each notification gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // only refreshes the extras of that same one.
        val intent = Intent(context, NotificationEntryActivity::class.java)
            .setData(Uri.parse("evtazo-notification://open/${active.digest}/${item.id}"))
            .putExtra("device", active.device)
            .putExtra("binding", active.digest)
            .putExtra("job", item.id)
            .putExtra("expires", item.expires)
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Shown in place of the full notification on a secure lock screen when preview is false;
        // it carries only generic text.
        val public = Notification.Builder(context, channel(item.module))
            .setSmallIcon(R.drawable.ic_notification_evtazo)
            .setContentTitle("EVTAZO")
            .setContentText(context.getString(R.string.notifications_generic))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        // setTimeoutAfter takes the time left until expiry; for example, 90,000 ms left means the
        // system removes the notification after 90 seconds.
        val builder = Notification.Builder(context, channel(item.module))
            .setSmallIcon(R.drawable.ic_notification_evtazo)
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setStyle(Notification.BigTextStyle().bigText(item.body))
            .setCategory(if (item.module == "chat") Notification.CATEGORY_MESSAGE else Notification.CATEGORY_EVENT)
            .setVisibility(
                if (item.preview) Notification.VISIBILITY_PUBLIC
                else Notification.VISIBILITY_PRIVATE
            )
            .setPublicVersion(public)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(item.expires - System.currentTimeMillis())
        // Checked again right before posting because building the notification takes time after
        // the first check.
        if (!current(context, active)) return false
        try {
            // The id is fixed and the tag is per job, so posting the same job again replaces the
            // existing notification.
            manager.notify(tag(active, item.id), 26, builder.build())
        } catch (_: SecurityException) {
            // The ledger is not updated, so a later attempt can post again.
            return false
        }
        // Drop expired ledger entries and keep the ledger below 512 entries, oldest first.
        val editor = delivery.edit()
        delivery.all.entries.filter { (it.value as? Long ?: 0L) <= System.currentTimeMillis() }
            .forEach { editor.remove(it.key) }
        if (delivery.all.size >= 512) {
            delivery.all.entries.sortedBy { it.value as? Long ?: 0L }
                .take(delivery.all.size - 511).forEach { editor.remove(it.key) }
        }
        // Storing the expiry as the value is what the duplicate check compares against the current
        // time.
        editor.putLong(key, item.expires).commit()
        return true
    }

    fun acknowledge(context: Context, active: Binding, job: String) {
        if (!current(context, active)) return
        val body = JSONObject().put("ids", JSONArray().put(job)).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("https://voiceapp.example/v1/webpush/devices/${active.device}/ack")
            .header("X-Evtazo-Device", active.secret)
            .post(body)
            .build()
        // Failures are ignored; close releases the response and its connection.
        runCatching { http.newCall(request).execute().close() }
    }

    /**
     * Records one pending open, replacing any earlier one, cancels the tapped notification and
     * returns a fresh random nonce; it returns null for a stale binding or an invalid expiry.
     */
    fun beginOpen(context: Context, active: Binding, job: String, expires: Long): String? =
        synchronized(lock) {
            if (!current(context, active) || !NotificationPolicy.validExpiry(expires, System.currentTimeMillis())) return null
            val nonce = UUID.randomUUID().toString()
            open = Open(nonce, active, job, expires)
            context.getSystemService(NotificationManager::class.java).cancel(tag(active, job), 26)
            nonce
        }

    /**
     * Does not clear the state, so repeated calls return the same Open until finishOpen runs, the
     * binding changes or the expiry passes.
     */
    fun pending(context: Context): Open? {
        val active = open ?: return null
        return if (!current(context, active.binding) || active.expires <= System.currentTimeMillis()) null else active
    }

    /**
     * Clears the state only when the nonce matches, so a finishOpen call with an older nonce
     * cannot discard a newer open.
     */
    fun finishOpen(nonce: String) = synchronized(lock) {
        if (open?.nonce == nonce) open = null
    }
}
