/*
 * Connects a page's scripts to native call-device registration through a web message listener on
 * one attached WebView. attach stores that view, resets the per-page state and registers the
 * listener. install injects a bundled script tagged with the current generation, and navigation
 * resets state for the same view; both do nothing until attach has stored that view. Page requests
 * name an op: invalidate clears the pending registration, config fetches the FCM token and reports
 * whether the stored binding is still current, and save persists a binding only when it matches
 * what the latest config handed out. Every reply passes through respond, which drops it if the
 * view, generation or document has changed since the request arrived.
 */
package com.evtazo.android

import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject

object CallRegistration {
    /**
     * Name under which the listener object is exposed to page scripts.
     */
    private const val name = "WoryvoCallSetupV23"
    /**
     * Twenty-four hours in milliseconds, the longest a stored verification counts as current.
     */
    private const val validity = 24 * 60 * 60 * 1000L
    private val allowedOrigins = setOf("https://voiceapp.example", "https://www.voiceapp.example")
    /**
     * Sixty-four lowercase hex characters, required of both the session fingerprint and the token
     * digest.
     */
    private val hashPattern = Regex("[0-9a-f]{64}")
    /**
     * Held weakly so this object does not keep the view alive; messages and injections for any
     * other view are ignored.
     */
    private var web = WeakReference<WebView?>(null)
    // Bumped on navigation/attach so replies for a stale page are dropped.
    private var generation = 0L
    // Bumped whenever a pending registration is superseded or completed.
    private var registration = 0L
    /**
     * Pinned to the first valid document id after attach or navigation; requests carrying another
     * id are dropped.
     */
    private var document: String? = null
    /**
     * Set by config and checked by save, so a save must follow the config it answers.
     */
    private var pendingFingerprint = ""
    private var pendingDigest = ""
    /**
     * Script text read from assets once and reused for later injections.
     */
    private var installer: String? = null

    @JvmStatic
    fun navigation(view: WebView) {
        if (web.get() != view) return
        generation += 1
        document = null
        registration += 1
        pendingFingerprint = ""
        pendingDigest = ""
    }

    @JvmStatic
    fun install(view: WebView) {
        // Injects only into the attached view, and only while its current URL passes
        // OriginPolicy.trusted.
        if (web.get() != view || !OriginPolicy.trusted(view.url)) return
        val source = installer ?: view.context.assets.open(
            "call-registration-v23.js"
        ).bufferedReader().use { it.readText() }.also { installer = it }
        // The script receives the generation so it can echo it back; requests with any other
        // generation are rejected.
        view.evaluateJavascript(
            "window.__wvRegistrationGeneration=$generation;\n$source",
            null
        )
    }

    @JvmStatic
    fun attach(view: WebView) {
        // Replacing the reference makes listeners on earlier views ignore their messages, because
        // web.get() no longer equals their view.
        web = WeakReference(view)
        generation += 1
        document = null
        registration += 1
        pendingFingerprint = ""
        pendingDigest = ""
        // Without listener support, state is still reset but no bridge exists.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        val preferences = view.context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)
        val notifications = view.context.getSystemService(NotificationManager::class.java)
        WebViewCompat.addWebMessageListener(view, name, allowedOrigins) { current,
            message, source, frame, reply ->
            if (web.get() != current || !frame || !OriginPolicy.trusted(source.toString())) return@addWebMessageListener
            // Built from the host alone with a fixed https scheme, so any port is dropped; this
            // string is stored and later compared as "origin".
            val sourceOrigin = "https://" + source.host?.lowercase(Locale.ROOT)
            // Messages that are not JSON are dropped without a reply.
            val request = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
            val id = request.optString("id")
            val requestFingerprint = request.optString("fingerprint")
            val requestDocument = request.optString("document")
            // The id must be 1 to 12 digits, the document 16 to 80 characters, and the echoed
            // generation and URL must match the view right now.
            if (!id.matches(Regex("[0-9]{1,12}")) || !requestDocument.matches(Regex("[A-Za-z0-9-]{16,80}")) || request.optLong("generation", -1) != generation || request.optString("url") != current.url || !OriginPolicy.trusted(current.url)) return@addWebMessageListener
            if (document == null) document = requestDocument
            if (document != requestDocument) return@addWebMessageListener
            // Snapshot taken so that replies produced after a navigation are discarded by respond.
            val start = generation
            if (request.optString("op") == "invalidate") {
                registration += 1
                pendingFingerprint = ""
                pendingDigest = ""
                GeneralNotifications.invalidate(current.context)
                NotificationSettings.changed()
                respond(current, start, requestDocument, reply, id, JSONObject().put("cleared", true))
                return@addWebMessageListener
            }
            // All ops other than invalidate require a well-formed fingerprint.
            if (!requestFingerprint.matches(hashPattern)) return@addWebMessageListener
            when (request.optString("op")) {
                "config" -> {
                    CallPresentation.registrationPending(current, requestFingerprint)
                    // A fingerprint different from the saved session invalidates the existing
                    // general-notification binding.
                    if (preferences.getString("sessionFingerprint", "") != requestFingerprint) {
                        GeneralNotifications.invalidate(current.context)
                    }
                    // owner captures the counter; any later config, save, invalidate or navigation
                    // bumps it, so this token callback then does nothing.
                    registration += 1
                    val owner = registration
                    pendingFingerprint = requestFingerprint
                    pendingDigest = ""
                    // If the token getter itself throws, the page receives a firebase error at
                    // once.
                    val token = runCatching { FirebaseMessaging.getInstance().token }.getOrNull() ?: run {
                        respond(current, start, requestDocument, reply, id, JSONObject().put("error", "firebase"))
                        return@addWebMessageListener
                    }
                    token.addOnCompleteListener { completed ->
                        if (start != generation || registration != owner || document != requestDocument || web.get() != current) return@addOnCompleteListener
                        if (!completed.isSuccessful || completed.result.isNullOrBlank()) {
                            respond(current, start, requestDocument, reply, id, JSONObject().put("error", "firebase"))
                            return@addOnCompleteListener
                        }
                        val fcm = completed.result
                        val digest = NotificationPolicy.digest(fcm)
                        // Recorded so that save accepts only this digest.
                        pendingDigest = digest
                        val channel = notifications.getNotificationChannel(channelId)
                        // A missing channel counts as enabled; alerts is false if notifications
                        // are off or the channel importance is NONE.
                        val alerts = notifications.areNotificationsEnabled() && (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
                        // Current only if not forced and every stored value matches. For example,
                        // verifiedAt one hour ago gives 3,600,000, which lies inside 0 until
                        // 86,400,000; a never-stored verifiedAt of 0 or a future time falls
                        // outside.
                        val upToDate = !request.optBoolean("force") && preferences.getString("origin", "") == sourceOrigin &&
                            preferences.getString("sessionFingerprint", "") == requestFingerprint &&
                            preferences.getString("tokenFingerprint", "") == digest &&
                            !preferences.getString("secret", "").isNullOrEmpty() &&
                            preferences.getInt("notificationProtocol", 0) == 26 &&
                            preferences.getBoolean("notificationActive", false) &&
                            System.currentTimeMillis() - preferences.getLong("verifiedAt", 0) in 0 until validity
                        // The registration number goes to the page so it can echo it back in save.
                        val result = JSONObject().put("current", upToDate).put("alerts", alerts).put("registration", owner)
                        if (!upToDate) {
                            // Token, digest and previous secret are sent only when re-registration
                            // is needed; previous is empty if no secret is stored.
                            result.put("token", fcm).put("digest", digest).put("previous", preferences.getString("secret", ""))
                        }
                        respond(current, start, requestDocument, reply, id, result)
                        // A current binding is final here; otherwise settings change only after
                        // save.
                        if (upToDate) NotificationSettings.changed()
                    }
                }
                "save" -> {
                    val device = request.optString("device")
                    val secret = request.optString("secret")
                    val digest = request.optString("digest")
                    // Requires the fingerprint, digest and registration from the latest config. If
                    // config issued 5 and a second config bumped it to 6, a save carrying 5 gets a
                    // binding error.
                    val saved = NotificationPolicy.validDevice(device) && secret.matches(Regex("[A-Za-z0-9_-]{32,128}")) &&
                        digest.matches(hashPattern) && pendingFingerprint == requestFingerprint &&
                        pendingDigest == digest && request.optLong("registration", -1) == registration && request.optInt("notification_protocol", 0) == 26
                    if (!saved) {
                        respond(current, start, requestDocument, reply, id, JSONObject().put("error", "binding"))
                        return@addWebMessageListener
                    }
                    val previousBinding = GeneralNotifications.binding(current.context)
                    // Replacing a binding with a different device, secret or fingerprint
                    // invalidates the old one first.
                    if (previousBinding != null && (previousBinding.device != device || previousBinding.secret != secret || previousBinding.fingerprint != requestFingerprint)) {
                        GeneralNotifications.invalidate(current.context)
                    }
                    // commit writes synchronously, so the values are stored before the page is
                    // told they were saved.
                    preferences.edit().putString("device", device).putString("secret", secret)
                        .putString("origin", sourceOrigin).putString("sessionFingerprint", requestFingerprint)
                        .putString("tokenFingerprint", digest).putLong("verifiedAt", System.currentTimeMillis())
                        .putInt("notificationProtocol", 26).putBoolean("notificationActive", true).commit()
                    // Bumping consumes the pending registration, so a repeated save with the same
                    // number fails.
                    registration += 1
                    pendingFingerprint = ""
                    pendingDigest = ""
                    CallPresentation.bindingChanged(current.context)
                    NotificationSettings.changed()
                    respond(current, start, requestDocument, reply, id, JSONObject().put("saved", true))
                }
            }
        }
    }

    private fun respond(
        view: WebView,
        start: Long,
        requestDocument: String,
        reply: JavaScriptReplyProxy,
        id: String,
        result: JSONObject
    ) {
        if (web.get() == view && start == generation && document == requestDocument) {
            // A failure to post is swallowed; the page simply gets no reply.
            runCatching { reply.postMessage(result.put("id", id).toString()) }
        }
    }
}
