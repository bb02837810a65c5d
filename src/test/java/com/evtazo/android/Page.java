package com.evtazo.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the page's and the renderer's part, which Robolectric's WebView lacks: it runs no
 * JavaScript, calls no page-load callbacks and never draws. Tests name these shadows in @Config
 * (AppTest does) and post the page's messages through the listeners the app registered.
 */
public final class Page {
  private Page() {}

  static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();

  /** What the app answered the page, in order. */
  public static final class Reply extends JavaScriptReplyProxy {
    public final List<String> messages = new ArrayList<>();
    @Override public void postMessage(String message) { messages.add(message); }
    @Override public void postMessage(byte[] message) { messages.add(new String(message)); }
    public String last() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
  }

  /** The page's main frame posts a message to the object `name`; the source is the page's origin. */
  public static Reply post(WebView web, String name, String data) {
    Reply reply = new Reply();
    WebViewCompat.WebMessageListener listener = listeners.getOrDefault(web, Map.of()).get(name);
    if (listener == null) throw new AssertionError("no listener " + name);
    Uri page = Uri.parse(web.getUrl());
    listener.onPostMessage(web, new WebMessageCompat(data), Uri.parse(page.getScheme() + "://" + page.getHost()), true, reply);
    idleMainLooper();
    return reply;
  }

  /** The page loaded with loadUrl commits and finishes, and its body is there to be shown. */
  public static void load(WebView web) {
    String url = web.getUrl();
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, url, null);
    client.onPageCommitVisible(web, url);
    client.onPageFinished(web, url);
    idleMainLooper();
    if (String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("document.readyState"))
      shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    idleMainLooper();
  }

  public static void reset() { listeners.clear(); }

  @Implements(WebViewFeature.class)
  public static class Features {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
        || reflector(Real.class).isFeatureSupported(feature);
    }

    @ForType(WebViewFeature.class)
    interface Real {
      @Static @Direct boolean isFeatureSupported(String feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    protected static void addWebMessageListener(WebView web, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
      listeners.computeIfAbsent(web, w -> new HashMap<>()).put(name, listener);
    }

    @Implementation
    protected static void removeWebMessageListener(WebView web, String name) {
      listeners.getOrDefault(web, new HashMap<>()).remove(name);
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView web, String script, Set<String> rules) {
      return () -> {};
    }
  }

  /** The renderer's part: a posted visual-state callback completes once the page is drawn. */
  @Implements(WebView.class)
  public static class Renderer extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
  }
}
