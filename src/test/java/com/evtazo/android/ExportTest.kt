/*
 * Checks saving a blob download from MainActivity. The download listener starts the export, and
 * the test plays the page by answering each script the app evaluates through its callback. The
 * user then picks a document, and the blob's bytes arrive in base64 chunks that are written to the
 * chosen document. A type the page may not export starts no picker and shows a failure toast. The
 * other tests check ExportPolicy's type, size and page rules and the literals ExportScripts.quote
 * builds.
 */
package com.evtazo.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

/** A `blob:` download on an export page is saved to the document the user picks. */
class ExportTest : AppTest() {
    @Test
    fun blobDownloadIsSavedToThePickedDocument() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup().get()
        val web = MainActivityTest.webView(activity)
        web.loadUrl("https://voiceapp.example/messages")
        Page.load(web)
        // The page answers each evaluated script as JSON.stringify would, read back as a JS string.
        fun answer(value: JSONObject?) {
            // The value is stringified and then quoted, so the callback receives a JavaScript
            // string literal holding JSON, or "null".
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(value?.let { JSONObject.quote(it.toString()) } ?: "null")
            idleMainLooper()
        }
        fun download(blob: String, type: String, size: Int) {
            shadowOf(web).downloadListener.onDownloadStart(blob, "", "", type, size.toLong())
            // Reports the blob as ready with its size, type and the name "notlar"; the picker's
            // title then adds the extension for the type.
            answer(JSONObject().put("ready", true).put("size", size).put("type", type).put("name", "notlar"))
        }
        // 50_000 bytes is more than one 49_152-byte chunk, so two chunks are sent: 0 to 49_152 and
        // 49_152 to 50_000.
        val bytes = ByteArray(50_000) { (it * 31).toByte() }
        download("blob:https://voiceapp.example/9f1c", "text/plain", bytes.size)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("notlar.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://com.android.externalstorage.documents/document/notlar")
        val saved = ByteArrayOutputStream()
        // The resolver's output stream for the picked document now writes into saved.
        shadowOf(activity.contentResolver).registerOutputStream(document, saved)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document))
        for (from in bytes.indices step 49152) {
            // Each round answers the next evaluated script with null, then the one after it with
            // the chunk, in order.
            answer(null)
            answer(JSONObject().put("error", false)
                .put("chunk", Base64.getEncoder().encodeToString(bytes.copyOfRange(from, minOf(from + 49152, bytes.size)))))
        }
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals("Dosya seçtiğin konuma kaydedildi.", ShadowToast.getTextOfLatestToast())

        download("blob:https://voiceapp.example/77aa", "text/html", 10)
        // text/html is refused on this page, so no document picker is started.
        assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action)
        assertEquals("Dosya kaydedilemedi", ShadowToast.getTextOfLatestToast().substringBefore('.'))
    }

    @Test
    fun exportPolicyAllowsMediaOnExportPagesAndFilesOnMessages() {
        val create = "https://voiceapp.example/create"
        val messages = "https://www.voiceapp.example/messages/"
        // The type is matched ignoring case and parameters, and a size equal to MAX is accepted.
        // JSON on the messages page gets "wvbackup".
        assertEquals("png", ExportPolicy.extension(create, "Image/PNG; q=1", 1))
        assertEquals("webm", ExportPolicy.extension(create, "video/webm", ExportPolicy.MAX))
        assertEquals("pdf", ExportPolicy.extension(messages, "application/pdf", 5))
        assertEquals("wvbackup", ExportPolicy.extension(messages, "application/json", 5))
        // Refused: pdf on create, html, a size of zero or above MAX, a missing type, a page that
        // is not an export page, and another host.
        for ((page, type, size) in listOf(Triple(create, "application/pdf", 5L), Triple(messages, "text/html", 5L),
            Triple(messages, "image/png", 0L), Triple(messages, "image/png", ExportPolicy.MAX + 1),
            Triple(messages, null, 5L), Triple("https://voiceapp.example/welcome", "image/png", 5L),
            Triple("https://elsewhere.example/messages", "image/png", 5L)))
            assertNull("$page $type $size", ExportPolicy.extension(page, type, size))
    }

    @Test
    fun quoteMakesAJavaScriptStringLiteral() {
        assertEquals("\"a\\\"b\\\\c\\u000a\\u0000\\u2028\\u2029ğ\"", ExportScripts.quote("a\"b\\c\n\u0000\u2028\u2029ğ"))
    }
}
