/*
 * Turns an "evtazo-call" intent carrying a call id, action, device and expiry into a full-window
 * WebView call panel. route validates the intent, and decide builds the WebView, serves a bundled
 * HTML page with the call values filled in, and limits every other request to an allow list under
 * one origin. The page reports back through a web message listener, while answer or decline
 * intents that arrive before it loads wait in pendingDecision until onPageFinished delivers them.
 * The companion's activeId and activeScreen let other code ask which call is shown and close a
 * still-ringing screen, and releasePanel undoes all of it.
 */
package com.evtazo.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference

open class CallEntryActivity : Activity() {
  private var web: WebView? = null
  private var id = ""
  private var device = ""
  private var origin = "https://voiceapp.example"
  /**
   * Epoch milliseconds, compared with System.currentTimeMillis() before any call is accepted or a
   * decision is forwarded.
   */
  private var expires = 0L
  /**
   * An answer or decline that arrived through onNewIntent, held until the page is ready.
   */
  private var pendingDecision: String? = null
  /**
   * Set only by recordDecision. Once true, the ring timeout does nothing, later answer or decline
   * intents are ignored, and media permission requests may be granted.
   */
  private var decisionMade = false
  private var panelReady = false
  private var fullscreen = false
  /**
   * Set when the page reports "ended" or dismissRinging runs. It blocks decisions and permissions
   * and lets a new intent rebuild the panel.
   */
  private var panelEnded = false
  private var pendingPermission: PermissionRequest? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Ring timeout for the "open" action: if nothing was decided, it clears the notification with
   * tag id and number 1 and closes the screen.
   */
  private val timeout = Runnable {
    if (!decisionMade) {
      getSystemService(NotificationManager::class.java).cancel(id, 1)
      finish()
    }
  }
  private val prefs by lazy { getSharedPreferences("call_device_v1", MODE_PRIVATE) }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    // FLAG_SECURE keeps the call out of screenshots and recents previews. The other two flags let
    // the screen show over the lock screen and wake the display.
    @Suppress("DEPRECATION")
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE or
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    // If the activity is recreated while a panel was shown, the saved "handled" flag closes the
    // new instance instead of routing the same intent again.
    if (state?.getBoolean("handled") == true) { finish(); return }
    route(intent)
  }
  override fun onNewIntent(value: Intent) {
    super.onNewIntent(value)
    val uri = value.data
    // A follow-up answer or decline for the same live, unexpired call from the same device goes to
    // the existing page instead of rebuilding it.
    if (!decisionMade && web != null && uri != null && uri.scheme == "evtazo-call" && uri.lastPathSegment == id && setOf("answer", "decline").contains(uri.host) && value.getStringExtra("device") == device && value.getLongExtra("expires", 0L) > System.currentTimeMillis() && !panelEnded) {
      pendingDecision = uri.host
      deliverDecision()
    } else if (web == null || panelEnded) {
      if (web != null) { releasePanel(); panelEnded = false }
      setIntent(value)
      route(value)
    }
  }

  private fun route(value: Intent) {
    val uri = value.data
    val callId = uri?.lastPathSegment.orEmpty()
    val action = uri?.host.orEmpty()
    val expectedDevice = value.getStringExtra("device").orEmpty()
    val expiry = value.getLongExtra("expires", 0L)
    // Any failed check finishes the activity: the scheme, the id and device formats, the device
    // matching the stored pairing, a known action, an unexpired call, no other active call, and
    // CallPresentation.openNative accepting it.
    if (uri?.scheme != "evtazo-call" || !callIdPattern.matches(callId) || !devicePattern.matches(expectedDevice) || prefs.getString("device", null) != expectedDevice || !setOf("open", "answer", "decline").contains(action) || expiry <= System.currentTimeMillis() || activeId != null || !CallPresentation.openNative(this, callId, expiry)) { finish(); return }
    id = callId
    device = expectedDevice
    expires = expiry
    decisionMade = false
    // Only these two exact origins are used. Any other stored value, or none, falls back to the
    // default.
    origin = prefs.getString("origin", "").let { if (it == "https://www.voiceapp.example") it else "https://voiceapp.example" }
    handler.removeCallbacks(timeout)
    decide(action)
  }

  private fun decide(action: String) {
    // A panel is built at most once; further calls do nothing while web exists.
    if (web != null) return
    if (expires <= System.currentTimeMillis() || device != prefs.getString("device", null)) { finish(); return }
    activeId = id
    activeScreen = WeakReference(this)
    handler.removeCallbacks(timeout)
    // For "open", the timeout fires at expiry, clamped to between 1 ms and 120 s. For example, an
    // expiry 300 s away still closes the screen after 120 s. answer and decline count as decided
    // at once.
    if (action == "open") handler.postDelayed(timeout, (expires - System.currentTimeMillis()).coerceIn(1, 120_000)) else recordDecision()
    val view = WebView(this)
    web = view
    view.contentDescription = "EVTAZO · Görüşme"
    view.setBackgroundColor(0xff211923.toInt())
    with(view.settings) {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      @Suppress("DEPRECATION") setGeolocationEnabled(false)
      mediaPlaybackRequiresUserGesture = false
      mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(false)
      javaScriptCanOpenWindowsAutomatically = false
    }

    // The page URL sits under the call origin, so the page runs as that origin while its content
    // comes from the asset.
    val document = "$origin/__android_call_v23/$id"
    // The placeholders are filled by plain text substitution. The id and action have already
    // passed the pattern and set checks in route.
    val script = assets.open("native-call-v23.html").bufferedReader().use { it.readText() }
      .replace("__CALL_ID__", id)
      .replace("__CALL_ACTION__", action)
      .replace("__CALL_EXPIRY__", expires.toString())
      .toByteArray(Charsets.UTF_8)
    view.webViewClient = object : WebViewClient() {
      // Returning true blocks every navigation the page attempts, so the frame stays on the
      // document.
      override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest) = true
      // Serves the bundled page and script under the call origin; other subresources must pass the allow list.
      override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.method == "GET" && request.isForMainFrame && request.url.toString() == document) return WebResourceResponse("text/html", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(script))
        if (!request.isForMainFrame && request.method == "GET" && request.url.toString() == "$origin/app/meydan-r22/livekit-client.umd.js") return WebResourceResponse("application/javascript", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), assets.open("livekit-client.umd.js"))
        // Returning null lets WebView fetch an allowed request itself. Every other request gets an
        // empty 403.
        if (!request.isForMainFrame && allowed(request.url, request.method)) return null
        return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
      }
      override fun onPageFinished(webView: WebView, url: String?) {
        // Only the current document in the current WebView marks the panel ready, restores the
        // fullscreen state and delivers any queued decision.
        if (web === webView && url == document) {
          panelReady = true
          webView.evaluateJavascript("window.EvtazoCallPanelUI?.setFullscreen($fullscreen)", null)
          deliverDecision()
        }
      }
    }
    view.webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) = askMedia(request)
      override fun onPermissionRequestCanceled(request: PermissionRequest) { if (pendingPermission === request) pendingPermission = null }
    }
    // Without WEB_MESSAGE_LISTENER support no listener is added, so the page cannot send these
    // messages.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(view, "EvtazoCallPanel", setOf(origin)) { _, message, _, trusted, _ ->
      if (!trusted || web !== view) return@addWebMessageListener
      // The fourth lambda argument is the main-frame flag, so only the main frame of the current
      // view is heard. An "ended" message clears activeId so another call can route while this
      // screen stays open.
      when (message.data) {
        "accepted", "declined" -> CallPresentation.completeNative(this, id)
        "decision" -> recordDecision()
        "fullscreen" -> setFullscreen(true)
        "windowed" -> setFullscreen(false)
        "ended" -> { panelEnded = true; pendingPermission?.deny(); pendingPermission = null; getSystemService(NotificationManager::class.java).cancel(id, 1); if (activeId == id) activeId = null }
        "finish" -> finish()
      }
    }
    val layout = FrameLayout(this).apply {
      setBackgroundColor(0xff151219.toInt())
      addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    setContentView(layout)
    configureInsets(layout)
    view.loadUrl(document)
  }

  /**
   * Ignored after the call ends. Otherwise it stops the ring timeout and removes the notification.
   */
  private fun recordDecision() {
    if (panelEnded) return
    decisionMade = true
    handler.removeCallbacks(timeout)
    getSystemService(NotificationManager::class.java).cancel(id, 1)
  }
  private fun deliverDecision() {
    val decision = pendingDecision ?: return
    val view = web ?: return
    // Until the page is ready, the decision stays queued for onPageFinished. Its value is only one
    // of the two hosts checked in onNewIntent.
    if (panelReady && !panelEnded) { pendingDecision = null; view.evaluateJavascript("window.EvtazoCallPanelUI?.decide('$decision')", null) }
  }
  private fun configureInsets(content: FrameLayout) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The panel draws edge to edge, and padding the frame by the system bar and cutout insets
      // keeps the page clear of them. Older versions skip this.
      window.setDecorFitsSystemWindows(false)
      content.setOnApplyWindowInsetsListener { _, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        content.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
      }
      content.requestApplyInsets()
    }
  }
  private fun setFullscreen(value: Boolean) {
    fullscreen = value
    // Fullscreen locks the screen to sensor landscape; windowed mode returns to the user's
    // orientation.
    requestedOrientation = if (value) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    applySystemBars()
    web?.evaluateJavascript("window.EvtazoCallPanelUI?.setFullscreen($value)", null)
  }

  @Suppress("DEPRECATION")
  private fun applySystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) hide(WindowInsets.Type.systemBars()) else show(WindowInsets.Type.systemBars())
      }
    } else {
      // Versions before R use the legacy visibility flags, where sticky immersive mode lets
      // swiped-in bars hide again.
      window.decorView.systemUiVisibility = if (fullscreen) View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_VISIBLE
    }
    web?.requestApplyInsets()
  }
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Focus changes can bring the bars back, so the current mode is applied again.
    if (hasFocus && web != null) applySystemBars()
  }
  /**
   * A request passes only if OriginPolicy.trusted accepts it, its host equals the origin's host,
   * and the method and path match the lists. For example,
   * ".../calls/<id>/people/WV-ABCD1234/avatar" matches, but a lowercase suffix does not. A null
   * path or any other method is refused.
   */
  private fun allowed(uri: Uri, method: String) = OriginPolicy.trusted(uri.toString()) && uri.host == Uri.parse(origin).host && uri.encodedPath?.let { path ->
    val call = "/v1/private-talk/calls/$id"
    when (method) {
      "GET" -> path in setOf("/v1/private-talk/incoming", call, "/v1/private-talk/media/rtc/validate", "/v1/private-talk/media/rtc/v1/validate") || Regex("$call/people/WV-[A-Z0-9]{8,40}/avatar").matches(path)
      "POST" -> path in setOf("/v1/auth/browser-refresh", "$call/join", "$call/heartbeat", "$call/leave", "$call/decline")
      else -> false
    }
  } == true

  private fun permissionFor(resource: String) = when (resource) {
    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
    else -> null
  }
  /**
   * Only one request is handled at a time. It must come from the origin after a decision, before
   * the call ends, and with the paired device unchanged.
   */
  private fun askMedia(request: PermissionRequest) {
    val sender = request.origin.toString().trimEnd('/')
    if (sender != origin || pendingPermission != null || isFinishing || !decisionMade || panelEnded || prefs.getString("device", null) != device) { request.deny(); return }
    // Resources with no mapped permission are dropped, and a request that names only such
    // resources is denied.
    val needed = request.resources.mapNotNull(::permissionFor).distinct()
    if (needed.isEmpty()) { request.deny(); return }
    val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    pendingPermission = request
    // If every OS permission is already held, the request is granted now; otherwise the dialog
    // result returns through onRequestPermissionsResult.
    if (missing.isEmpty()) finishPermission() else requestPermissions(missing.toTypedArray(), mediaPermissions)
  }
  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) { super.onRequestPermissionsResult(code, permissions, grants); if (code == mediaPermissions) finishPermission() }
  /**
   * The state is checked again because the dialog may have taken a while. Only resources whose
   * permission is now held are granted: if audio is allowed but the camera refused, only audio is
   * granted.
   */
  private fun finishPermission() {
    val request = pendingPermission ?: return
    pendingPermission = null
    val granted = request.resources.filter { resource ->
      permissionFor(resource)?.let { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } == true
    }
    if (granted.isNotEmpty() && !isFinishing && decisionMade && !panelEnded && prefs.getString("device", null) == device) request.grant(granted.toTypedArray()) else request.deny()
  }
  override fun onSaveInstanceState(state: Bundle) { super.onSaveInstanceState(state); state.putBoolean("handled", web != null) }
  @Deprecated("Uses the activity's system Back compatibility path")
  override fun onBackPressed() {
    // Back asks the page to hang up and gives it 1.8 s to close the screen itself. The check skips
    // finish if the panel was replaced in the meantime.
    val view = web ?: run { finish(); return }
    view.evaluateJavascript("window.EvtazoCallPanelUI?.hangup()", null)
    handler.postDelayed({ if (web === view && !isFinishing) finish() }, 1_800)
  }
  /**
   * Denies any waiting permission and clears the shared slots only if they still point at this
   * call or screen, then detaches the view before destroying it.
   */
  private fun releasePanel() {
    panelReady = false
    pendingDecision = null
    pendingPermission?.deny()
    pendingPermission = null
    web?.let { view ->
      if (activeId == id) activeId = null
      CallPresentation.releaseNative(this, id)
      if (activeScreen.get() === this) activeScreen.clear()
      (view.parent as? ViewGroup)?.removeView(view)
      view.destroy()
    }
    web = null
  }
  /**
   * Pending callbacks are removed first, so neither the timeout nor the delayed back action can
   * run on a destroyed panel.
   */
  override fun onDestroy() { handler.removeCallbacksAndMessages(null); releasePanel(); super.onDestroy() }
  companion object {
    private const val mediaPermissions = 32
    private val callIdPattern = Regex("PC-[a-f0-9]{32}")
    private val devicePattern = Regex("PD-[a-f0-9]{32}")
    /**
     * Set in decide and cleared on "ended" or in releasePanel. Volatile, so handles sees the
     * latest value.
     */
    @Volatile private var activeId: String? = null
    private var activeScreen = WeakReference<CallEntryActivity?>(null)
    fun handles(id: String) = activeId == id
    /**
     * Acts only if the live screen shows this id and is still ringing, meaning not yet decided or
     * ended.
     */
    fun dismissRinging(id: String) {
      val screen = activeScreen.get() ?: return
      if (screen.id != id || screen.decisionMade || screen.panelEnded) return
      screen.panelEnded = true
      screen.getSystemService(NotificationManager::class.java).cancel(id, 1)
      screen.finish()
    }
  }
}
