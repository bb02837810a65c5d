/*
 * Decides whether an incoming call is shown by the trusted page in one WebView or by a native
 * notification, by routing both sides through one shared CallPresentationPolicy. The page sends
 * JSON requests to a web message listener, which checks them, records the page's document id and
 * fingerprint, and forwards ringing, answering, claim and release transitions to the policy.
 * Native requests arrive through enqueue into a pending map. drain walks that map on the
 * main-thread handler, validates entries off-thread, waits while the web side holds a call, and
 * then reserves and posts natively. Lifecycle hooks hide or release the document's holdings before
 * clearing its state, and most entry points re-bind the policy through sync first.
 */
package com.evtazo.android

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

object CallPresentation {
    private const val bridgeName = "WoryvoCallPresentationV25"
    /**
     * Both the listener and the document-start script are limited to these origins, and each
     * message is also checked with OriginPolicy.trusted.
     */
    private val origins = setOf("https://voiceapp.example", "https://www.voiceapp.example")
    private val handler = Handler(Looper.getMainLooper())
    private val policy = CallPresentationPolicy()
    /**
     * Held weakly so the singleton does not keep the WebView alive. The other hooks compare
     * against it by identity and ignore calls for any other WebView.
     */
    private var main = WeakReference<WebView>(null)
    private var document: String? = null
    private var documentFingerprint: String? = null
    private var resumed = false
    private var script: String? = null
    /**
     * Insertion-ordered so drain visits entries in enqueue order. It is keyed by call id, so
     * enqueuing the same id again replaces the earlier entry.
     */
    private val pending = LinkedHashMap<String, Pending>()
    /**
     * A single thread, so validate lambdas run one at a time and off the main thread.
     */
    private val validation = Executors.newSingleThreadExecutor()
    /**
     * drain cancels and reposts this same Runnable, so at most one delayed check is ever queued.
     */
    private val check = Runnable { drain() }

    /**
     * recheck means validate must succeed before posting, validating marks a validation in flight,
     * and retryAt is an elapsedRealtime value before which no retry starts.
     */
    private data class Pending(
        val context: Context,
        val id: String,
        val binding: String,
        val expires: Long,
        val validate: () -> Int,
        val post: () -> Boolean,
        var recheck: Boolean = false,
        var validating: Boolean = false,
        var retryAt: Long = 0L,
    )

    /**
     * Returns "device:secret" only when the stored device is "PD-" plus 32 lowercase hex digits
     * and the secret is non-empty. Otherwise it returns an empty string, which sync reads as no
     * registered device.
     */
    private fun binding(context: Context): String {
        val preferences = context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)
        val device = preferences.getString("device", "").orEmpty()
        val secret = preferences.getString("secret", "").orEmpty()
        return if (device.matches(Regex("PD-[a-f0-9]{32}")) && secret.isNotEmpty()) "$device:$secret" else ""
    }

    /**
     * All conditions must hold: the activity is resumed, the view is shown, focused and visible on
     * a trusted URL, the screen is interactive and the keyguard is unlocked. It returns false once
     * the WebView has been collected.
     */
    private fun visible(context: Context): Boolean {
        val view = main.get() ?: return false
        return resumed &&
            view.isShown &&
            view.hasWindowFocus() &&
            view.windowVisibility == View.VISIBLE &&
            OriginPolicy.trusted(view.url) &&
            context.getSystemService(PowerManager::class.java).isInteractive &&
            !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked
    }

    // Without a registered device, the policy is bound to the current page session instead.
    private fun sync(context: Context) {
        policy.bind(binding(context).ifEmpty { documentFingerprint?.let { "foreground:$it" }.orEmpty() })
    }

    /**
     * Null unless both the document and the fingerprint are known. Otherwise
     * "document:fingerprint", the same key the listener passes to the policy's web calls.
     */
    private fun owner(): String? = document?.let { value -> documentFingerprint?.let { "$value:$it" } }

    /**
     * Reads the asset once and caches it, so attach and install reuse the same text.
     */
    private fun source(web: WebView): String {
        script?.let { return it }
        return web.context.assets.open("call-presentation-v25.js")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
            .also { script = it }
    }

    @JvmStatic
    fun attach(web: WebView) {
        // Stored before the feature check, so the lifecycle hooks still track this view when
        // listeners are unsupported.
        main = WeakReference(web)
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(web, bridgeName, origins) { view, message, origin, mainFrame, reply ->
            if (main.get() !== view || !mainFrame || !OriginPolicy.trusted(origin.toString())) return@addWebMessageListener
            val request = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
            val id = request.optString("id")
            val document = request.optString("document")
            // An id must be 1 to 12 digits and a document 16 to 80 characters. A malformed request
            // gets no reply at all.
            if (!id.matches(Regex("[0-9]{1,12}"))) return@addWebMessageListener
            if (!document.matches(Regex("[A-Za-z0-9-]{16,80}"))) return@addWebMessageListener
            val operation = request.optString("op")
            val url = request.optString("url")
            val allowed = run decide@{
                // The URL in the message must equal the view's current URL, so messages from a
                // page that has been left are refused.
                if (url != view.url || !OriginPolicy.trusted(url)) return@decide false
                // hello adopts a document only when none is held or it is the same one. A
                // different document stays refused until navigation or detach clears the current
                // one.
                if (operation == "hello" && (this.document == null || this.document == document)) {
                    this.document = document
                    return@decide true
                }
                if (this.document != document) return@decide false
                // Every operation except release needs a 64-character lowercase hex fingerprint.
                if (operation != "release" && !request.optString("fingerprint").matches(Regex("[0-9a-f]{64}")))
                    return@decide false
                val fingerprint = request.optString("fingerprint")
                // Before switching to a new fingerprint, the previous owner key is released so the
                // old document:fingerprint cannot keep holding calls.
                if (operation == "claim" && fingerprint != documentFingerprint) {
                    owner()?.let(policy::releaseDocument)
                    documentFingerprint = fingerprint
                }
                val context = view.context
                // Runs after the fingerprint update, so a foreground binding uses the new
                // fingerprint.
                sync(context)
                val call = request.optString("call")
                val now = System.currentTimeMillis()
                val elapsed = SystemClock.elapsedRealtime()
                when (operation) {
                    "update" -> {
                        // An update counts only for the current fingerprint. Ringing and answering
                        // also require the page to be visible, while active and ended complete
                        // whatever the visibility.
                        val updated = fingerprint == documentFingerprint && when (request.optString("state")) {
                            "ringing" -> visible(context) && policy.renewWeb(call, "$document:$fingerprint", now, elapsed)
                            "answering" -> visible(context) && policy.answeringWeb(call, "$document:$fingerprint", now, elapsed)
                            "active", "ended" -> policy.completeWeb(call, "$document:$fingerprint", now)
                            else -> false
                        }
                        // A confirmed active or ended state cancels notification (call, 1), drops
                        // any pending native entry and dismisses the native ringing screen.
                        if (updated && request.optString("state") in setOf("active", "ended")) {
                            view.context.getSystemService(NotificationManager::class.java).cancel(call, 1)
                            pending.remove(call)
                            CallEntryActivity.dismissRinging(call)
                        }
                        updated
                    }
                    "claim" -> {
                        // A claim needs a visible page and a call the native entry activity is not
                        // handling. expires is 0 when the request omits it.
                        val claimed = visible(context) &&
                            !CallEntryActivity.handles(call) &&
                            policy.claimWeb(call, "$document:$fingerprint", now, elapsed, request.optLong("expires", 0L))
                        if (claimed) view.context.getSystemService(NotificationManager::class.java).cancel(call, 1)
                        claimed
                    }
                    "release" -> {
                        // The reply reports allowed as true whatever releaseWeb does.
                        policy.releaseWeb(call, "$document:$fingerprint", now)
                        true
                    }
                    else -> false
                }
            }
            // Failures to reply are ignored. documentReady tells the page whether its document is
            // the one held, which is false after another document's hello was accepted.
            runCatching {
                reply.postMessage(
                    JSONObject()
                        .put("id", id)
                        .put("allowed", allowed)
                        .put("documentReady", this.document == document)
                        .toString(),
                )
            }
            // Each message can change web holdings, so pending native entries are re-evaluated.
            drain()
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            WebViewCompat.addDocumentStartJavaScript(web, source(web), origins)
    }

    @JvmStatic
    fun registrationPending(web: WebView, fingerprint: String) {
        if (main.get() !== web) return
        // The old owner is released only when a different fingerprint was already held.
        if (documentFingerprint != null && documentFingerprint != fingerprint) owner()?.let(policy::releaseDocument)
        documentFingerprint = fingerprint
        drain()
    }

    @JvmStatic
    fun bindingChanged(context: Context) {
        val fingerprint = context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)
            .getString("sessionFingerprint", null)
        val owner = owner()
        // When the stored session fingerprint matches the current page, the policy moves the
        // owner's holdings to the new device binding. Otherwise it just re-binds.
        if (owner != null && fingerprint != null && fingerprint == documentFingerprint) {
            policy.adoptWebBinding(binding(context), owner)
        } else sync(context)
        drain()
    }

    @JvmStatic
    fun install(web: WebView) {
        // Re-runs the script in the current page, only for the tracked view.
        if (main.get() === web) web.evaluateJavascript(source(web), null)
    }

    @JvmStatic
    fun navigation(web: WebView) {
        if (main.get() !== web) return
        // sync runs before the release, so the release happens under the binding of the page being
        // left.
        sync(web.context)
        owner()?.let(policy::releaseDocument)
        document = null
        documentFingerprint = null
        drain()
    }

    @JvmStatic
    fun foreground(web: WebView, value: Boolean) {
        if (main.get() !== web) return
        sync(web.context)
        resumed = value
        // Going to the background hides the document's holdings. Coming back only sets resumed.
        if (!value) owner()?.let(policy::hideDocument)
        drain()
    }

    @JvmStatic
    fun detach(web: WebView) {
        if (main.get() !== web) return
        // Hiding runs before releasing, and the weak reference is cleared last.
        foreground(web, false)
        owner()?.let(policy::releaseDocument)
        document = null
        documentFingerprint = null
        main.clear()
    }

    fun enqueue(
        context: Context,
        id: String,
        deviceSecret: String,
        expires: Long,
        validated: Boolean,
        validate: () -> Int,
        post: () -> Boolean,
    ) {
        // Posted to the main thread, so pending and the policy are touched only on the handler
        // thread.
        handler.post {
            val binding = binding(context)
            // Dropped when the current binding no longer equals the given secret or the entry has
            // already expired.
            if (binding != deviceSecret || expires <= System.currentTimeMillis()) return@post
            sync(context)
            pending[id] = Pending(
                context.applicationContext, id, binding, expires, validate, post, recheck = !validated)
            drain()
        }
    }

    private fun drain() {
        handler.removeCallbacks(check)
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next().value
            // Entries whose device binding changed or that have expired are discarded.
            if (binding(item.context) != item.binding || item.expires <= now) {
                iterator.remove()
                continue
            }
            sync(item.context)
            val visible = visible(item.context)
            // While the web side holds the call, the entry stays and must revalidate once the web
            // lets go.
            if (policy.waitingForWeb(item.id, now, elapsed, visible)) {
                item.recheck = true
                continue
            }
            if (item.validating || item.retryAt > elapsed) continue
            if (item.recheck) {
                item.validating = true
                validation.execute {
                    // A throw counts as -1. Negative means retry after 2000 ms: a failure at
                    // elapsed 10000 is skipped until 12000. Zero drops the entry, and a positive
                    // result clears recheck so the next pass posts.
                    val status = runCatching { item.validate() }.getOrDefault(-1)
                    handler.post {
                        // The result is ignored if the entry was removed or replaced meanwhile.
                        if (pending[item.id] !== item) return@post
                        item.validating = false
                        item.recheck = status < 0
                        item.retryAt = if (status < 0) SystemClock.elapsedRealtime() + 2000 else 0
                        if (status == 0) pending.remove(item.id)
                        drain()
                    }
                }
                continue
            }
            // Removed before posting, so each entry reaches posting at most once.
            iterator.remove()
            if (CallEntryActivity.handles(item.id)) continue
            if (policy.reserveNative(item.id, now, elapsed, item.expires, visible)) {
                // If posting fails or throws, the native reservation is given back.
                val posted = runCatching(item.post).getOrDefault(false)
                if (!posted) policy.releaseNative(item.id, now)
            }
        }
        // Polls every second while entries remain, catching expiry and visibility changes that no
        // callback reports.
        if (pending.isNotEmpty()) handler.postDelayed(check, 1_000)
    }

    fun openNative(context: Context, id: String, expires: Long): Boolean {
        sync(context)
        return policy.openNative(
            id, System.currentTimeMillis(), SystemClock.elapsedRealtime(), expires, visible(context))
    }

    fun completeNative(context: Context, id: String) {
        sync(context)
        policy.completeNative(id, System.currentTimeMillis())
        // Also drops any pending entry and cancels notification (id, 1).
        pending.remove(id)
        context.getSystemService(NotificationManager::class.java).cancel(id, 1)
    }

    fun releaseNative(context: Context, id: String) {
        sync(context)
        policy.releaseNative(id, System.currentTimeMillis())
        // Drains so entries waiting on this native reservation can proceed.
        drain()
    }
}
