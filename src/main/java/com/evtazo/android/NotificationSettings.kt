/*
 * Bridges a single WebView page and the app's notification state. attach keeps weak references to
 * the activity and view, resets per-page state and registers a message listener. Each page message
 * must pass frame, origin, generation, URL and document-ownership checks before it is dispatched
 * by op to status, pending-open, permission, open or settings handling. Every answer goes through
 * respond, which drops it if the view, generation, owning document or URL changed in the meantime.
 * The host activity calls navigation on each navigation, install to inject the page script,
 * acceptIntent and onPermissionsResult from its own callbacks, and detach when the view goes away.
 */
package com.evtazo.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

object NotificationSettings {
  /**
   * onPermissionsResult ignores any result whose request code differs from this one.
   */
  private const val permissionCode = 74
  private const val name = "WoryvoNotificationSettingsV26"
  /**
   * attach, navigation and detach each increment this. The page must echo the value it was
   * injected with, so with an injected 3 and a later navigation making it 4, a message carrying 3
   * is ignored.
   */
  private var generation = 0L
  /**
   * Token of the document that owns the channel; null until the first valid message after a reset.
   */
  private var nonce: String? = null
  /**
   * Non-null while a system permission prompt is outstanding; it holds the deferred reply to the
   * page.
   */
  private var permissionReply: ((JSONObject) -> Unit)? = null
  /**
   * Set only by acceptIntent when the intent's nonce matches the pending open, and cleared once
   * that open is handled.
   */
  private var openNonce: String? = null
  /**
   * Weak references keep the singleton from holding the view or activity alive, and identity
   * checks against them decide whether a callback still applies.
   */
  private var web = WeakReference<WebView>(null)
  private var activity = WeakReference<Activity>(null)
  private var script: String? = null
  /**
   * One background thread runs resolve for "open", so the UI thread that posts replies is not
   * blocked.
   */
  private val executor = Executors.newSingleThreadExecutor()

  @JvmStatic
  fun attach(owner: Activity, view: WebView) {
    activity = WeakReference(owner)
    web = WeakReference(view)
    // A new generation makes every reply captured for an earlier view or page fail respond's
    // check.
    generation++
    nonce = null
    permissionReply = null
    openNonce = null
    GeneralNotifications.channels(owner)
    // Without listener support the page gets no channel, although the state above has still been
    // reset.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
    WebViewCompat.addWebMessageListener(view, name, setOf("https://voiceapp.example", "https://www.voiceapp.example")) { current, message, src, frame, reply ->
      if (web.get() !== current || !frame || !OriginPolicy.trusted(src.toString())) return@addWebMessageListener
      // Malformed JSON is dropped without a reply, because there is no id to answer.
      val root = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
      val request = root.optString("id")
      val document = root.optString("document")
      // Ids are 1 to 12 digits and document tokens 16 to 80 letters, digits or hyphens; anything
      // else is dropped silently.
      if (!request.matches(Regex("[0-9]{1,12}")) || !document.matches(Regex("[a-zA-Z0-9-]{16,80}"))) return@addWebMessageListener
      // The URL the page reports must equal the view's current URL, so messages from a page that
      // is already being replaced are dropped.
      if (root.optLong("generation", -1L) != generation || root.optString("url") != current.url || !OriginPolicy.trusted(current.url)) return@addWebMessageListener
      // The first document to talk after a navigation owns the channel until the next one.
      if (nonce == null) nonce = document
      if (nonce != document) return@addWebMessageListener
      // Captured so that respond can tell later whether this request is stale.
      val expected = generation
      val expectedUrl = current.url
      when (root.optString("op")) {
        "status" -> respond(current, expected, document, expectedUrl, reply, request, status(owner, root.optString("fingerprint")))
        "pending" -> {
          val open = GeneralNotifications.pending(owner)
          // A pending open is revealed only after acceptIntent has confirmed it. If both nonces
          // are null, put with null leaves the key out.
          respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("nonce", if (open?.nonce == openNonce) openNonce else ""))
        }
        "permission" -> {
          // A prompt is allowed only while the activity and view have focus and the view is shown.
          if (!visible(owner, current)) return@addWebMessageListener respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("error", "not_visible"))
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && owner.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Only one prompt at a time; a second request is answered with permission_pending.
            if (permissionReply != null) return@addWebMessageListener respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("error", "permission_pending"))
            // Recorded before prompting, so status later reports "denied" rather than
            // "not_requested".
            owner.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("askedNotificationsV26", true).apply()
            // The answer is deferred to onPermissionsResult. navigation and detach drop it by
            // clearing this field.
            permissionReply = { _ -> respond(current, expected, document, expectedUrl, reply, request, status(owner, root.optString("fingerprint"))) }
            owner.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCode)
            return@addWebMessageListener
          }
          // Below API 33, or when permission is already granted, status is answered at once.
          respond(current, expected, document, expectedUrl, reply, request, status(owner, root.optString("fingerprint")))
        }
        "open" -> {
          val open = GeneralNotifications.pending(owner)
          val fingerprint = root.optString("fingerprint")
          // The open must be pending, confirmed by acceptIntent, and echoed back by the page with
          // the same nonce.
          if (open == null || open.nonce != openNonce || root.optString("nonce") != open.nonce) {
            respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("unavailable", true))
            return@addWebMessageListener
          }
          // A bad or mismatched fingerprint uses up the open, so it cannot be tried again.
          if (!NotificationPolicy.validFingerprint(fingerprint) || open.binding.fingerprint != fingerprint) {
            GeneralNotifications.finishOpen(open.nonce)
            openNonce = null
            return@addWebMessageListener respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("unavailable", true))
          }
          executor.execute {
            val item = runCatching { GeneralNotifications.resolve(owner, open.binding, open.id) }.getOrNull()
            owner.runOnUiThread {
              // Checked again after the background work, because the binding or the pending open
              // may have changed.
              if (item != null && GeneralNotifications.current(owner, open.binding) && GeneralNotifications.pending(owner)?.nonce == open.nonce) {
                respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("url", item.url))
              } else {
                respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("unavailable", true))
              }
              GeneralNotifications.finishOpen(open.nonce)
              // The open is finished either way, but openNonce is cleared only if no newer intent
              // has replaced it.
              if (openNonce == open.nonce) openNonce = null
            }
          }
        }
        "settings" -> {
          val module = root.optString("module")
          // The module must be empty, "calls" or accepted by NotificationPolicy, and the view must
          // be visible.
          if (!visible(owner, current) || (module.isNotEmpty() && module != "calls" && !NotificationPolicy.validModule(module))) {
            return@addWebMessageListener respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("error", "invalid_action"))
          }
          val channel = when (module) {
            "calls" -> channelId
            "" -> null
            else -> GeneralNotifications.channel(module)
          }
          val manager = owner.getSystemService(NotificationManager::class.java)
          // The channel screen opens only if the channel exists. For example, "calls" with no call
          // channel created falls back to the app's notification settings.
          val exists = channel != null && manager.getNotificationChannel(channel) != null
          val intent = Intent(if (exists) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS else Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, owner.packageName)
          if (exists) intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel)
          // A failed start, such as no activity to handle the intent, becomes opened=false instead
          // of an exception.
          val opened = runCatching { owner.startActivity(intent); true }.getOrDefault(false)
          respond(current, expected, document, expectedUrl, reply, request, JSONObject().put("opened", opened))
        }
      }
    }
  }

  // Drops replies meant for a page, document or navigation that is no longer current.
  private fun respond(view: WebView, expectedGeneration: Long, document: String, expectedUrl: String?, reply: JavaScriptReplyProxy, requestId: String, payload: JSONObject) {
    // The request id is added to the payload so the page can match replies, and postMessage
    // failures are swallowed.
    if (web.get() === view && generation == expectedGeneration && nonce == document && view.url == expectedUrl) runCatching { reply.postMessage(payload.put("id", requestId).toString()) }
  }

  private fun visible(owner: Activity, view: WebView): Boolean = owner.hasWindowFocus() && view.isShown && view.hasWindowFocus()

  private fun status(owner: Activity, fingerprint: String = ""): JSONObject {
    val manager = owner.getSystemService(NotificationManager::class.java)
    // Below API 33 there is no runtime permission, so it counts as granted.
    val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || owner.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    val asked = owner.getPreferences(Context.MODE_PRIVATE).getBoolean("askedCallNotifications", false) || owner.getPreferences(Context.MODE_PRIVATE).getBoolean("askedNotificationsV26", false)
    val binding = GeneralNotifications.binding(owner)
    val call = manager.getNotificationChannel(channelId)
    return JSONObject()
      .put("supported", true)
      .put("version", 26)
      .put("permission", if (granted) "granted" else if (asked) "denied" else "not_requested")
      .put("enabled", manager.areNotificationsEnabled())
      .put("registered", binding != null && binding.fingerprint == fingerprint)
      .put("device_id", if (binding != null && binding.fingerprint == fingerprint) binding.device else JSONObject.NULL)
      .put("notification_protocol", 26)
      .put("channels", GeneralNotifications.channels(owner))
      .put("call_channel", if (call == null) JSONObject.NULL else JSONObject().put("id", call.id).put("enabled", manager.areNotificationsEnabled() && call.importance != NotificationManager.IMPORTANCE_NONE))
  }

  @JvmStatic
  fun navigation(view: WebView) {
    // openNonce survives navigation, so a confirmed open stays available to the next page.
    if (web.get() === view) {
      generation++
      nonce = null
      permissionReply = null
    }
  }

  @JvmStatic
  fun install(view: WebView) {
    if (web.get() !== view || !OriginPolicy.trusted(view.url)) return
    // The asset is read once and cached for later injections.
    if (script == null) script = view.context.assets.open("notification-settings-v26.js").bufferedReader().use { it.readText() }
    // The current generation is prepended so the script can send it back, which means install must
    // run after navigation's increment.
    view.evaluateJavascript("window.__wvNotificationGeneration=$generation;\n$script", null)
  }

  @JvmStatic
  fun changed() {
    val view = web.get() ?: return
    // The check runs when the posted block executes, because the view may have been detached or
    // navigated away by then.
    view.post {
      if (web.get() === view && OriginPolicy.trusted(view.url)) {
        view.evaluateJavascript("window.dispatchEvent(new Event('evtazo:native-notifications-changed'));", null)
      }
    }
  }

  @JvmStatic
  fun acceptIntent(intent: Intent?): Boolean {
    val nonce = intent?.getStringExtra(GeneralNotifications.OPEN_EXTRA) ?: return false
    val owner = activity.get() ?: return false
    val open = GeneralNotifications.pending(owner)
    // Only an intent carrying the nonce of the currently pending open is accepted.
    if (open?.nonce != nonce) return false
    openNonce = nonce
    changed()
    return true
  }

  @JvmStatic
  fun onPermissionsResult(requestCode: Int): Boolean {
    if (requestCode != permissionCode) return false
    val owner = activity.get()
    val reply = permissionReply
    // Cleared before replying so a new request can start. respond still discards the reply if the
    // page has changed.
    permissionReply = null
    if (owner != null && reply != null) reply(status(owner))
    // The page is notified even when no reply was pending.
    changed()
    return true
  }

  @JvmStatic
  fun detach(view: WebView) {
    if (web.get() === view) {
      generation++
      nonce = null
      permissionReply = null
      // Once these are cleared, the listener, changed and acceptIntent do nothing until the next
      // attach.
      web.clear()
      activity.clear()
    }
  }
}
