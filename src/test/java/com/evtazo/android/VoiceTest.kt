/*
 * Robolectric tests drive the app's voice bridge from the page's side of its message port.
 * connect() grants the microphone permission and registers a recognition service with the shadow
 * package manager. It then starts MainActivity, loads its page, completes the evaluation of the
 * installEvtazoNativeVoice script, and returns the page's port. Each test posts JSON requests over
 * that port with send(), which runs the main looper and returns the event lines the app posted
 * back. The recognizer and TTS engine are Robolectric shadows, triggered by hand so that each
 * event can be checked in order.
 */
package com.evtazo.android

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.WebMessage
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The page's EvtazoNativeVoice talks over its port to the recognizer and TTS. */
@Config(shadows = [Evaluated::class])
class VoiceTest : AppTest() {
    /** Loads a page, runs the voice script as the page would, and returns the page's end of the port. */
    private fun connect(): RoboWebMessagePort {
        Evaluated.forget()
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A speech recognition service is installed on the device.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(context.packageManager).apply { addServiceIfNotPresent(service); addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        val web = MainActivityTest.webView(Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup().get())
        Page.load(web)
        // single() throws unless exactly one evaluated script contains the installer name, so a
        // second or missing install fails the test here.
        val (script, done) = Evaluated.scripts.single { it.first.contains("installEvtazoNativeVoice") }
        // Completes the script's evaluation callback with the JSON result "null", as WebView's
        // ValueCallback would; idling the looper then lets the app act on that completion.
        done!!.onReceiveValue("null")
        idleMainLooper()
        // The script must end with a call whose one argument is the data of the single message
        // posted to the page, JSON-quoted. For example, data abc gives a script ending in
        // ("abc");\n.
        assertTrue(script.endsWith("(" + JSONObject.quote(Evaluated.posted.single().data) + ");\n"))
        // single() demands exactly one created channel; of its pair of ports, index 1 is returned.
        return shadowOf(web).createdPorts.single()[1]
    }

    /** The events the app posted to the page since message `from`, as "event text-or-error". */
    private fun RoboWebMessagePort.events(from: Int = 0) =
        receivedMessages.drop(from).map { JSONObject(it).run { getString("event") + " " + optString("text") + optString("error") }.trim() }

    /**
     * The received count is taken before posting, so only what this message caused is returned.
     * For example, with 3 messages already received and 2 arriving after the looper runs, it
     * returns events(3), the last two.
     */
    private fun RoboWebMessagePort.send(message: String): List<String> {
        val from = receivedMessages.size
        postMessage(WebMessage(message))
        idleMainLooper()
        return events(from)
    }

    /**
     * The shadow of the most recently created SpeechRecognizer, so the checks after a listen reach
     * the recognizer that listen set up.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun pageListensAndSpeaks() {
        val page = connect()
        // A listen gives no event by itself; start only follows once the recognizer reports that
        // it is ready for speech.
        assertEquals(listOf<String>(), page.send("""{"op":"listen","id":"1","language":"tr-TR"}"""))
        assertEquals("tr-TR", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer().triggerOnReadyForSpeech(Bundle())
        // Two alternatives are delivered, but only the first, merhaba, comes back as the result.
        recognizer().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("merhaba", "mer aba")) })
        assertEquals(listOf("start", "result merhaba", "end"), page.events())

        // Marks tr-TR as available to the shadow TTS engine before the speak request is sent.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
        page.send("""{"op":"speak","id":"2","text":"Merhaba dünya","language":"tr-TR"}""")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech only happens once the engine reports a successful init; idling the looper then
        // delivers speechStart and speechEnd.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idleMainLooper()
        assertEquals("Merhaba dünya", tts.lastSpokenText)
        // events(3) skips start, result merhaba and end from the listen above.
        assertEquals(listOf("speechStart", "speechEnd"), page.events(3))

        // An unsupported tag is answered at once with error and end, without any recognizer
        // callback.
        assertEquals(listOf("error language-not-supported", "end"), page.send("""{"op":"listen","id":"3","language":"xx-XX"}"""))
    }

    @Test
    fun languageTagsAndRecognizerErrors() {
        val page = connect()
        // The speechError comes straight back from send, with no TTS init run in this test.
        assertEquals(listOf("speechError language-not-supported"), page.send("""{"op":"speak","id":"1","text":"a","language":"en-GBR"}"""))
        // An unknown op gives no event at all, even with an odd language.
        assertEquals(listOf<String>(), page.send("""{"op":"other","id":"2","language":"xx"}"""))
        // A mixed-case tag such as EN-us is accepted: no error event comes back.
        assertEquals(listOf<String>(), page.send("""{"op":"listen","id":"3","language":"EN-us"}"""))
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        // Read from message 0, so the speak error from above is still first; a busy recognizer is
        // reported as audio-capture, followed by end.
        assertEquals(listOf("speechError language-not-supported", "error audio-capture", "end"), page.events())
        // The raw codes 12 and 13 are given as plain numbers and must both map to
        // language-not-supported.
        val names = mapOf(SpeechRecognizer.ERROR_NO_MATCH to "no-speech", SpeechRecognizer.ERROR_SPEECH_TIMEOUT to "no-speech",
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "not-allowed", SpeechRecognizer.ERROR_AUDIO to "audio-capture",
            12 to "language-not-supported", 13 to "language-not-supported", SpeechRecognizer.ERROR_SERVER to "network")
        names.forEach { (code, name) -> assertEquals(name, NativeVoice.errorName(code)) }
    }
}
