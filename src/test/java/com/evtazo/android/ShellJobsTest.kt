/*
 * Checks how MainActivity answers WebView callbacks by calling the shadowed WebViewClient and
 * WebChromeClient directly with hand-built requests: links that leave the app, file choosing, page
 * permission requests, fullscreen video, the back key and leave-page prompts. The activity is
 * built lazily on first use, and web and chrome are read through it, so each test drives a single
 * MainActivity. Dialog answers are clicked through ShadowAlertDialog and the main looper is idled,
 * so their callbacks have run before anything is asserted.
 */
package com.evtazo.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

/** The shell's own work around the page, as the WebView's callbacks reach MainActivity. */
class ShellJobsTest : AppTest() {
    /**
     * Built lazily, and once per test, since JUnit makes a new test instance for each test.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup() }
    private val activity get() = screen.get()
    private val web by lazy { MainActivityTest.webView(activity) }
    private val chrome get() = shadowOf(web).webChromeClient

    /**
     * Presses a button on the newest dialog, then idles so its handler runs.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idleMainLooper()
    }

    /**
     * Returns whether the app took over the navigation; the request poses as a main-frame GET with
     * a user gesture.
     */
    private fun link(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    })

    /**
     * Every answer the page receives is appended to answers, null when the chooser returned
     * nothing.
     */
    private fun choose(accept: Array<String>, answers: MutableList<List<Uri>?>) =
        chrome.onShowFileChooser(web, ValueCallback { answers += it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = accept
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        })

    private fun media(vararg resources: String) = object : PermissionRequest() {
        // Stays null until the app grants or denies; a grant records the granted resources joined
        // with commas.
        var answer: String? = null
        override fun getOrigin() = Uri.parse("https://voiceapp.example")
        override fun getResources() = resources
        override fun grant(granted: Array<String>) { answer = granted.joinToString() }
        override fun deny() { answer = "deny" }
    }

    @Test
    fun linksLeaveForAnotherAppOnlyAfterConfirmation() {
        // An https link to another site is held back and opens in another app only after the
        // dialog is confirmed.
        assertTrue(link("https://elsewhere.example/a"))
        click(AlertDialog.BUTTON_POSITIVE)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://elsewhere.example/a", view.dataString)
        // An ftp link is refused with a toast, and no confirmation dialog is left open.
        assertTrue(link("ftp://elsewhere.example/f"))
        assertEquals("Bu bağlantı türü desteklenmiyor.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // mailto links go through the same confirmation before leaving.
        link("mailto:a@elsewhere.example")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("mailto:a@elsewhere.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fileChooserHandsThePageDistinctContentUris() {
        val answers = mutableListOf<List<Uri>?>()
        choose(arrayOf("image/*", "video/mp4, image/*"), answers)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertArrayEquals(arrayOf("image/*", "video/mp4"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val (one, two) = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val items = ClipData.newRawUri("", one).apply { listOf(Uri.parse("file:///x"), one, two).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = items })
        // An empty accept type still opens the picker; cancelling it answers the page with null.
        choose(arrayOf(""), answers)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Once the page has moved to another site, the chooser answers null.
        web.loadUrl("https://elsewhere.example/")
        choose(arrayOf(), answers)
        assertEquals(listOf(listOf(one, two), null, null), answers)
    }

    @Test
    fun pagePermissionsNeedTheRuntimePermissionOnTheSamePage() {
        allow(activity) // the notification prompt the app asks at start
        val camera = media(RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        // The camera request waits until the runtime prompt is answered.
        assertNull(camera.answer)
        allow(activity)
        assertEquals(RESOURCE_VIDEO_CAPTURE, camera.answer)
        // A request that includes MIDI sysex is denied as a whole, camera included.
        val midi = media(RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(midi)
        assertEquals("deny", midi.answer)
        val places = mutableListOf<Boolean>()
        val location = GeolocationPermissions.Callback { _, allowed, _ -> places += allowed }
        // This prompt is still pending when the page moves on, and it ends false; asked again on
        // the new page with the permission held, it is answered true.
        chrome.onGeolocationPermissionsShowPrompt("https://voiceapp.example", location)
        web.loadUrl("https://voiceapp.example/messages")
        allow(activity)
        chrome.onGeolocationPermissionsShowPrompt("https://voiceapp.example", location)
        assertEquals(listOf(false, true), places)
    }

    @Test
    fun fullscreenBackKeyAndLeavePagePrompt() {
        // Each call raises the leave-page dialog for a fresh JsResult.
        val leave = { JsResult(JsResult.ResultReceiver {}).also { chrome.onJsBeforeUnload(web, web.url, "", it) } }
        val confirmed = leave().also { click(AlertDialog.BUTTON_POSITIVE) }
        val kept = leave().also { click(AlertDialog.BUTTON_NEGATIVE) }
        val dismissed = leave().also { ShadowAlertDialog.getLatestAlertDialog().cancel(); idleMainLooper() }
        assertTrue(confirmed.result)
        // Only the confirmed prompt is not cancelled; both the negative button and dismissing the
        // dialog cancel the leave.
        assertEquals(listOf(false, true, true), listOf(confirmed, kept, dismissed).map { shadowOf(it).wasCancelled() })
        var hidden = false
        val video = View(activity)
        web.loadUrl("https://voiceapp.example/forum/t/77")
        // The callback records that the app asked the fullscreen video to close.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(View.GONE, web.visibility)
        // Turning the phone for the video keeps the page and the video.
        RuntimeEnvironment.setQualifiers("+land")
        // Rotating keeps the same activity instance, so the page's url and the video's parent
        // survive.
        assertSame(activity, screen.configurationChange().get())
        assertEquals("https://voiceapp.example/forum/t/77", web.url)
        assertNotNull(video.parent)
        // Back first leaves fullscreen: the video is detached and the page is shown again.
        activity.onBackPressed()
        assertTrue(hidden)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, web.visibility)
        // Each back press evaluates script in the page; answering "false" lets the shell act
        // itself, going back once while there is history and otherwise asking whether to leave.
        for (history in listOf(true, false)) {
            shadowOf(web).setCanGoBack(history)
            activity.onBackPressed()
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        }
        assertEquals(1, shadowOf(web).goBackInvocations)
        // Confirming that dialog finishes the activity.
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
