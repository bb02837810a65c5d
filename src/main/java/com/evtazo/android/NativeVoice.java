/*
 * Bridges a page in the WebView to Android speech recognition and text-to-speech over a private
 * web message channel. install injects the page script, then hands one port of a new channel to
 * the page's origin. Messages on the kept port go to receive, which starts a listen or a speak
 * request keyed by a numeric id. Progress flows back to the page as JSON through emit and
 * emitResults. The generation counter, bumped by reset, lets late callbacks and delayed tasks see
 * that they belong to an earlier page and do nothing.
 */
package com.evtazo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeVoice {
  /**
   * Request code passed to requestPermissions; the caller is expected to route the answer to
   * permissionResult.
   */
  static final int PERMISSION = 92;
  final Activity activity;
  final WebView web;
  /**
   * Main-looper handler that runs port callbacks, TTS callbacks and timeouts on one thread; reset
   * removes all of its pending tasks.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  TextToSpeech tts;
  SpeechRecognizer recognizer;
  WebMessagePort port;
  /**
   * page is the URL the bridge was installed for; listenId and speechId are the page's ids for the
   * active requests and are null when idle; pendingText is speech not yet handed to the engine.
   */
  String page, listenId, speechId, pendingText, language = "tr-TR";
  float rate = 1f;
  boolean ttsReady, foreground, waitingPermission;
  /**
   * Incremented by reset; closures capture it and ignore their work once it has changed.
   */
  int generation;

  NativeVoice(Activity activity, WebView web) { this.activity = activity; this.web = web; }

  /**
   * Requires the WebView's current URL to pass OriginPolicy and share its host with the installed
   * page, so navigating to another host silences emit even before reset runs.
   */
  boolean sameDocumentOrigin() {
    return page != null && OriginPolicy.trusted(web.getUrl()) &&
      Uri.parse(page).getHost().equalsIgnoreCase(Uri.parse(web.getUrl()).getHost());
  }

  /**
   * Starting or continuing work additionally needs the activity in the foreground.
   */
  boolean allowed() { return foreground && sameDocumentOrigin(); }
  boolean permissionPending() { return waitingPermission; }

  void install(String url) {
    // Installs only for a trusted URL that is the one currently loaded and not already installed,
    // so repeated calls for the same page do nothing.
    if (!OriginPolicy.trusted(url) || !url.equals(web.getUrl()) || url.equals(page)) return;
    reset();
    page = url;
    final int gen = generation;
    // The injected script accepts a port only when it arrives with exactly this random name.
    final String channel = "evtazo-voice-" + UUID.randomUUID();
    web.evaluateJavascript(NativeVoiceScripts.install(channel), result -> {
      // evaluateJavascript answers asynchronously, so a reset or navigation in between makes the
      // callback give up.
      if (gen != generation || page == null || !page.equals(web.getUrl())) return;
      WebMessagePort[] created = web.createWebMessageChannel();
      port = created[0];
      port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort source, WebMessage message) {
          // Messages are accepted only from the current port, in the current generation, while
          // allowed.
          if (source == port && gen == generation && allowed()) receive(message.getData());
        }
      }, handler);
      // Hand the other end of the channel to the page, restricted to its origin.
      Uri trusted = Uri.parse(page);
      web.postWebMessage(new WebMessage(channel, new WebMessagePort[]{created[1]}),
        Uri.parse(trusted.getScheme() + "://" + trusted.getAuthority()));
    });
  }

  void receive(String raw) {
    // Oversized input is dropped before parsing; the script itself caps text at 12000 characters,
    // which leaves room.
    if (raw == null || raw.length() > 18_000) return;
    try {
      JSONObject message = new JSONObject(raw);
      String id = message.optString("id"), operation = message.optString("op");
      // Ids must be 1 to 12 digits, the serial strings the script sends; anything else is dropped
      // silently.
      if (!id.matches("[0-9]{1,12}")) return;
      // A cancel acts only when its id matches the active request, so a late cancel cannot stop a
      // newer one.
      if ("cancel".equals(operation)) { if (id.equals(listenId)) stopListening(); return; }
      if ("cancelSpeech".equals(operation)) { if (id.equals(speechId)) stopSpeaking(); return; }
      String requestedLanguage = message.optString("language", "tr-TR");
      // One of ten base codes with an optional two-letter region, any case: "en-US" and "en" pass,
      // "nl-NL" fails. A rejected listen gets error then end, a rejected speak gets speechError,
      // other operations get nothing.
      if (!requestedLanguage.matches("(?i)(tr|en|de|es|fr|pt|it|ru|ar|ja)(-[a-z]{2})?")) {
        String event = "listen".equals(operation) ? "error" : "speak".equals(operation) ? "speechError" : "";
        if (!event.isEmpty()) emit(id, event, "", "language-not-supported", false);
        if ("listen".equals(operation)) emit(id, "end", "", "", false);
        return;
      }

      if ("listen".equals(operation)) {
        // A second listen while one is active is refused under its own id; the active listen keeps
        // running.
        if (listenId != null) { emit(id, "error", "", "audio-capture", false); emit(id, "end", "", "", false); return; }
        stopSpeaking();
        listenId = id; language = requestedLanguage;
        // Without the microphone permission the listen waits with listenId set, and
        // permissionResult resumes it.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          waitingPermission = true;
          activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
        } else beginListening();
      } else if ("speak".equals(operation)) {
        // A listen still active is ended with error and end, so the page's request finishes.
        recognitionError("aborted"); stopSpeaking();
        speechId = id; language = requestedLanguage;
        pendingText = message.optString("text");
        // Text is capped at 12000 characters; the rest is never spoken.
        if (pendingText.length() > 12_000) pendingText = pendingText.substring(0, 12_000);
        // Rate is clamped to 0.7..1.3: 2.0 becomes 1.3, a missing rate gives 1.0.
        rate = (float) Math.max(0.7, Math.min(1.3, message.optDouble("rate", 1.0)));
        // The engine is created on first speak and initialises asynchronously, so the init
        // callback starts speech for whatever speechId is current then; while init is pending
        // neither branch speaks.
        if (tts == null) {
          tts = new TextToSpeech(activity, status -> handler.post(() -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            // A failed init shuts the engine down and clears it, so the next speak tries to create
            // it again.
            if (ttsReady) beginSpeaking(); else { speechError("unavailable"); if (tts != null) { tts.shutdown(); tts = null; } }
          }));
          tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // Utterance ids are speech ids, so events for a cancelled or replaced speech are
            // ignored; onDone chains the next chunk.
            @Override public void onStart(String utteranceId) { handler.post(() -> { if (utteranceId.equals(speechId)) emit(utteranceId, "speechStart", "", "", false); }); }
            @Override public void onDone(String utteranceId) { handler.post(() -> nextChunk(utteranceId)); }
            @Override public void onError(String utteranceId) { handler.post(() -> { if (utteranceId.equals(speechId)) speechError("failed"); }); }
          });
        } else if (ttsReady) beginSpeaking();
        // Caps a whole speech at 180 seconds; it fires only if the same id is still speaking.
        handler.postDelayed(() -> { if (id.equals(speechId)) speechError("timeout"); }, 180_000);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Resumes the waiting listen only if it still exists and the page is still allowed; denial
   * reports not-allowed.
   */
  void permissionResult() {
    waitingPermission = false;
    if (listenId == null) return;
    if (!allowed()) { stopListening(); return; }
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) beginListening();
    else recognitionError("not-allowed");
  }

  void beginListening() {
    if (!allowed() || listenId == null) return;
    if (!SpeechRecognizer.isRecognitionAvailable(activity)) { recognitionError("service-not-allowed"); return; }
    // Captured so callbacks from this recognizer stop reporting once it is cancelled, replaced or
    // the page resets.
    final String id = listenId;
    final int gen = generation;
    try {
      recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
      recognizer.setRecognitionListener(new RecognitionListener() {
        boolean current() { return gen == generation && id.equals(listenId) && allowed(); }
        @Override public void onReadyForSpeech(Bundle params) { if (current()) emit(id, "start", "", "", false); }
        @Override public void onBeginningOfSpeech() { if (current()) emit(id, "speechDetected", "", "", false); }
        @Override public void onRmsChanged(float rms) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onError(int error) { if (current()) recognitionError(errorName(error)); }
        @Override public void onResults(Bundle results) {
          if (!current()) return;
          ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          // The first hypothesis is treated as best, or empty text when there are none.
          String best = values == null || values.isEmpty() ? "" : values.get(0);
          emitResults(id, best, values, true);
          // A final result ends the listen: result, then end, then the recognizer is torn down.
          emit(id, "end", "", "", false); stopListening();
        }
        @Override public void onPartialResults(Bundle results) {
          if (!current()) return;
          ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          emitResults(id, values == null || values.isEmpty() ? "" : values.get(0), values, false);
        }
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      // At most three hypotheses, matching the cap in emitResults.
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
      recognizer.startListening(intent);
      // If the same listen is still active after 30 seconds it ends with a no-speech error.
      handler.postDelayed(() -> { if (gen == generation && id.equals(listenId)) recognitionError("no-speech"); }, 30_000);
    } catch (Exception error) { recognitionError("audio-capture"); }
  }

  // Maps SpeechRecognizer error codes to Web Speech API error names.
  static String errorName(int error) {
    // Codes not listed here, such as client or server errors, fall through to "network".
    switch (error) {
      case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
      case SpeechRecognizer.ERROR_AUDIO: case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "audio-capture";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-not-supported";
      default: return "network";
    }
  }

  /**
   * Sends error then end for the active listen; with none active it only cleans up, which lets
   * speak call it unconditionally.
   */
  void recognitionError(String error) {
    String id = listenId;
    if (id != null) { emit(id, "error", "", error, false); emit(id, "end", "", "", false); }
    stopListening();
  }

  void beginSpeaking() {
    if (!allowed() || speechId == null || !ttsReady) return;
    // The BCP-47 tag is converted to a Locale; only missing data or no support is fatal, any other
    // result proceeds.
    int support = tts.setLanguage(Locale.forLanguageTag(language));
    if (support == TextToSpeech.LANG_MISSING_DATA || support == TextToSpeech.LANG_NOT_SUPPORTED) speechError("language-not-supported");
    else { tts.setSpeechRate(rate); nextChunk(speechId); }
  }

  // Speaks the pending text in chunks of up to 1000 characters, preferring a space boundary.
  void nextChunk(String utteranceId) {
    // Example: a 2500-character text whose last space before index 1000 is at 950 is spoken as 950
    // characters first and the trimmed rest later; a space at 200 or earlier is ignored and the
    // cut falls at 1000. QUEUE_FLUSH replaces anything queued, onDone calls back here with the
    // same id, and an empty remainder emits speechEnd and clears speechId.
    if (!utteranceId.equals(speechId) || !allowed()) return;
    if (pendingText == null || pendingText.isEmpty()) { emit(utteranceId, "speechEnd", "", "", false); speechId = null; return; }
    int end = Math.min(1000, pendingText.length());
    if (end < pendingText.length()) { int boundary = pendingText.lastIndexOf(' ', end); if (boundary > 300) end = boundary; }
    String chunk = pendingText.substring(0, end);
    pendingText = pendingText.substring(end).trim();
    if (tts.speak(chunk, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) speechError("failed");
  }

  /**
   * Reports the error for the current speech, if any, then stops it.
   */
  void speechError(String error) {
    String id = speechId;
    if (id != null) emit(id, "speechError", "", error, false);
    stopSpeaking();
  }

  /**
   * Sends one JSON object with id, event, text, error and final; dropped when no port exists or
   * the current page's host differs.
   */
  void emit(String id, String event, String text, String error, boolean isFinal) {
    if (port == null || !sameDocumentOrigin()) return;
    try {
      JSONObject payload = new JSONObject();
      payload.put("id", id); payload.put("event", event); payload.put("text", text); payload.put("error", error);
      payload.put("final", isFinal);
      port.postMessage(new WebMessage(payload.toString()));
    } catch (Exception ignored) {}
  }

  void emitResults(String id, String best, ArrayList<String> alternatives, boolean isFinal) {
    if (port == null || !sameDocumentOrigin()) return;
    try {
      JSONObject event = new JSONObject();
      event.put("id", id); event.put("event", "result"); event.put("text", best); event.put("final", isFinal);
      JSONArray values = new JSONArray();
      // At most three alternatives, nulls skipped, each cut to 1000 characters.
      if (alternatives != null) for (int i = 0; i < Math.min(3, alternatives.size()); i += 1) {
        String value = alternatives.get(i);
        if (value != null) values.put(value.substring(0, Math.min(1000, value.length())));
      }
      event.put("alternatives", values);
      port.postMessage(new WebMessage(event.toString()));
    } catch (Exception ignored) {}
  }

  /**
   * The field is cleared before cancel and destroy, and listenId is cleared too, so callbacks from
   * the old recognizer fail their checks.
   */
  void stopListening() { listenId = null; waitingPermission = false; if (recognizer != null) { SpeechRecognizer current = recognizer; recognizer = null; current.cancel(); current.destroy(); } }
  /**
   * Because speechId is already null, onDone or onError for the interrupted utterance is ignored.
   */
  void stopSpeaking() { speechId = null; pendingText = null; if (tts != null) tts.stop(); }
  /**
   * Going to the background ends both listening and speaking.
   */
  void visibility(boolean value) { foreground = value; if (!value) { stopListening(); stopSpeaking(); } }

  /**
   * generation is bumped first so any callback triggered during teardown sees itself as stale;
   * clearing page lets install accept the same URL again.
   */
  void reset() {
    generation += 1;
    stopListening(); stopSpeaking();
    handler.removeCallbacksAndMessages(null);
    if (port != null) { port.close(); port = null; }
    page = null;
  }

  /**
   * Unlike reset, also shuts the engine down, so the next speak creates a new one.
   */
  void destroy() {
    reset();
    if (tts != null) { tts.shutdown(); tts = null; }
    ttsReady = false;
  }
}
