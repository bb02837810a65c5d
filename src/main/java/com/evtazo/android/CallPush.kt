/*
 * Routes Firebase messages: payloads with a "notification" key go to GeneralNotifications, and
 * call wake pushes must pass local checks and a server inbox lookup before being handed to
 * CallPresentation. Token rotation and every call check read the "device" and "secret" values in
 * the shared binding preferences. Those values are read again at each later step, so a binding
 * that changes after the push arrives stops the call. notifyIncoming runs only through the
 * callback given to CallPresentation, and it posts a ringing notification whose actions open
 * RingActivity.
 */
package com.evtazo.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal const val channelId = "evtazo_incoming_calls_v1"

/**
 * The pattern is "PC-" plus exactly 32 lowercase hex characters, and matches() requires the whole
 * string to fit.
 */
internal val callPattern = Regex("PC-[a-f0-9]{32}")

internal val devicePattern = Regex("PD-[a-f0-9]{32}")

internal fun binding(context: Context) = context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)

/**
 * Firebase receiver for general notifications and incoming call wake pushes.
 */
class CallPush : FirebaseMessagingService() {
    // The timeout covers the whole call, at 5 seconds. Redirects are not followed, so a 3xx reply
    // comes back as is, and inboxStatus treats it as unsuccessful (-1).
    private val http = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Returns with nothing sent when no device is bound or its id is malformed. A missing secret
    // is sent as an empty header.
    override fun onNewToken(token: String) {
        val prefs = binding(this)
        val device = prefs.getString("device", null) ?: return
        if (!devicePattern.matches(device)) return
        val body = JSONObject().put("token", token).toString()
            .toRequestBody("application/json".toMediaType())
        val rotate = Request.Builder().url("https://voiceapp.example/v1/webpush/android/$device/rotate")
            .header("X-Evtazo-Device", prefs.getString("secret", "") ?: "").post(body).build()
        // Network errors and timeouts are swallowed with no retry, and the response body is
        // discarded.
        runCatching { http.newCall(rotate).execute().close() }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data.containsKey("notification")) {
            GeneralNotifications.receive(
                applicationContext, message.data, message.priority == RemoteMessage.PRIORITY_HIGH
            )
            return
        }
        // Any failed check drops the push silently: call id shape, a device that matches the
        // push's "device", a call not already handled, a parseable future expiry, or an empty
        // secret.
        val call = message.data["call"] ?: return
        val prefs = binding(this)
        val device = prefs.getString("device", null) ?: return
        if (!callPattern.matches(call) || device != message.data["device"] ||
            CallEntryActivity.handles(call)) return
        // A missing "expires" makes Instant.parse throw, which runCatching turns into null and a
        // return. The value must be an ISO-8601 instant such as "2030-01-01T00:00:00Z".
        val expires = runCatching {
            Instant.parse(message.data["expires"]).toEpochMilli()
        }.getOrNull() ?: return
        if (expires <= System.currentTimeMillis()) return
        val secret = prefs.getString("secret", "") ?: ""
        if (secret.isEmpty()) return
        // Check the device inbox for this call before alerting; 0 drops the push.
        val validated = when (inboxStatus(device, prefs, secret, expires, call)) {
            0 -> return
            // A retryable result (-1) still enqueues the call, only marked unvalidated.
            1 -> true
            else -> false
        }
        CallPresentation.enqueue(
            applicationContext, call, "$device:$secret", expires, validated,
            { inboxStatus(device, prefs, secret, expires, call) },
            {
                // Reads the preferences again, so a rebind, an expiry or another handler between
                // enqueue and alert stops the notification. The lambda's result is whether one was
                // posted.
                device == prefs.getString("device", null) &&
                    secret == prefs.getString("secret", null) &&
                    expires > System.currentTimeMillis() && !CallEntryActivity.handles(call) &&
                    notifyIncoming(call, device, expires)
            },
        )
    }

    /** 1 = exact item found, 0 = stale binding, rejected or call not listed, -1 = retry. */
    private fun inboxStatus(
        device: String, prefs: SharedPreferences, secret: String,
        expires: Long, id: String,
    ): Int {
        // These checks run before any request, so a stale binding or an expired call costs no
        // network call.
        if (device != prefs.getString("device", null) ||
            secret != prefs.getString("secret", null) || expires <= System.currentTimeMillis()) return 0
        val inbox = Request.Builder().url("https://voiceapp.example/v1/webpush/devices/$device/inbox")
            .header("X-Evtazo-Device", secret).build()
        return runCatching {
            http.newCall(inbox).execute().use { response ->
                if (response.code in setOf(401, 403, 404)) return@use 0
                if (!response.isSuccessful) return@use -1
                // An empty body becomes "{}", and then getJSONArray throws. The exception is
                // caught below and yields -1, the same as any missing "items" array.
                val items = JSONObject(response.body?.string() ?: "{}").getJSONArray("items")
                if ((0 until items.length()).any {
                        // Only an exact url string counts. For example, "/messages?call=PC-…" must
                        // match character for character.
                        items.getJSONObject(it).optString("url") == "/messages?call=$id"
                    }) 1 else 0
            }
        }.getOrDefault(-1)
    }

    private fun notifyIncoming(id: String, device: String, expires: Long): Boolean {
        val ttl = expires - System.currentTimeMillis()
        if (ttl <= 0) return false
        val manager = getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val channel = NotificationChannel(
            channelId, "Gelen aramalar", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true); setSound(ringtone, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        }
        // Recreating an existing channel leaves the user's importance and sound choices unchanged,
        // so importance is read back afterwards.
        manager.createNotificationChannel(channel)
        if (manager.getNotificationChannel(channelId)?.importance ==
            NotificationManager.IMPORTANCE_NONE
        ) return false
        val open = actionIntent(id, device, expires, "open")
        val builder = Notification.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("NEXORA").setContentText("Gelen arama")
            .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setAutoCancel(true).setTimeoutAfter(ttl.coerceAtMost(120000))
        // CallStyle exists from API 31. Older versions get two plain actions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName("NEXORA araması").build()
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                caller, actionIntent(id, device, expires, "decline"),
                actionIntent(id, device, expires, "answer"),
            ))
        } else {
            builder.addAction(Notification.Action.Builder(
                null, "Yanıtla", actionIntent(id, device, expires, "answer"),
            ).build()).addAction(Notification.Action.Builder(
                null, "Reddet", actionIntent(id, device, expires, "decline"),
            ).build())
        }
        // A call-style notification is posted only with a full-screen intent. From API 34, without
        // the runtime permission, the system keeps the request and shows a heads-up alert instead.
        builder.setFullScreenIntent(open, true)
        // The call id is the tag, so each call has its own notification. Reposting for the same
        // call replaces it, and setOnlyAlertOnce keeps it from ringing again.
        manager.notify(id, 1, builder.build())
        return true
    }

    // Every intent uses request code 0, but the data URI differs per action and call, so each
    // PendingIntent stays distinct. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    private fun actionIntent(id: String, device: String, expires: Long, action: String) =
        PendingIntent.getActivity(
            this, 0, Intent(this, RingActivity::class.java).setData(
                Uri.parse("evtazo-call://$action/$id")
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("device", device).putExtra("expires", expires),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
