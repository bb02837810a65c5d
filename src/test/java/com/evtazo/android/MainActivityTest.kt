/*
 * Starts MainActivity from the launcher and from VIEW links and checks the URL it loads and the
 * loading and error layers it shows, finding views by walking the window's view tree. It also
 * checks OriginPolicy and PremiumRoutes directly. The companion's launcher, webView, button,
 * layerShown and views helpers are shared with the other app tests.
 */
package com.evtazo.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Open the site, as the launcher and VIEW links start MainActivity. */
class MainActivityTest : AppTest() {
    @Test
    fun launcherOpensHomeAndRevealsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        val web = webView(activity)
        assertEquals("https://voiceapp.example/welcome", web.url)
        Page.load(web)
        // After the page loads, neither the loading layer nor the error layer is visible.
        assertFalse(layerShown(activity, "LUMORA · Açılıyor…"))
        assertFalse(layerShown(activity, "Tekrar dene"))
    }

    @Test
    fun viewLinkLoadsItsCanonicalRoute() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voiceapp.example/together#x"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // together maps to meydan, keeping the www host and the fragment. A link to another host
        // falls back to welcome.
        assertEquals("https://www.voiceapp.example/meydan#x", webView(activity).url)
        val foreign = Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/together"))
        val other = Robolectric.buildActivity(MainActivity::class.java, foreign).setup().get()
        assertEquals("https://voiceapp.example/welcome", webView(other).url)
    }

    @Test
    fun untrustedPageShowsErrorLayerWhoseButtonsLoadAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        val web = webView(activity)
        Page.load(web)
        web.loadUrl("https://voiceapp.example/messages")
        Page.load(web)
        // A page that starts on another host shows the error layer. "Tekrar dene" reloads the last
        // trusted URL, messages, and hides the layer. A start over plain http, followed by
        // "Başlangıca dön", goes back to welcome.
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example/", null)
        assertTrue(layerShown(activity, "Tekrar dene"))
        button(activity, "Tekrar dene").performClick()
        assertEquals("https://voiceapp.example/messages", web.url)
        assertFalse(layerShown(activity, "Tekrar dene"))
        shadowOf(web).webViewClient.onPageStarted(web, "http://voiceapp.example/", null)
        button(activity, "Başlangıca dön").performClick()
        assertEquals("https://voiceapp.example/welcome", web.url)
    }

    @Test
    fun originPolicyAcceptsOnlyTheSiteOverHttps() {
        // The host is compared without case, and an explicit port 443 and the www host are
        // accepted.
        assertTrue(OriginPolicy.trusted("https://VOICEAPP.example:443/a"))
        assertTrue(OriginPolicy.trusted("https://www.voiceapp.example"))
        // Refused: null, plain http, another port, user info, a look-alike suffix, another
        // subdomain and text that is not a URL.
        for (url in listOf(null, "http://voiceapp.example/", "https://voiceapp.example:8443/", "https://u@voiceapp.example/",
            "https://voiceapp.example.evil/", "https://sub.voiceapp.example/", "not a url"))
            assertFalse(url, OriginPolicy.trusted(url))
    }

    @Test
    fun premiumRoutesMapEntriesExportPagesAndOwnBlobs() {
        // A trailing slash is dropped and together becomes meydan, but a query leaves the URL
        // unmapped. gundem becomes mobile with its fragment, world is kept, and another host gives
        // HOME.
        assertEquals("https://voiceapp.example/meydan", PremiumRoutes.canonical("https://voiceapp.example/together/"))
        assertEquals("https://voiceapp.example/together?r=1", PremiumRoutes.canonical("https://voiceapp.example/together?r=1"))
        assertEquals("https://voiceapp.example/mobile#feed", PremiumRoutes.canonical("https://voiceapp.example/gundem#feed"))
        assertEquals("https://voiceapp.example/world#top", PremiumRoutes.canonical("https://voiceapp.example/world#top"))
        assertEquals(PremiumRoutes.HOME, PremiumRoutes.canonical("https://elsewhere.example/together"))
        // Trailing slashes still match an export page; the root is not one.
        assertTrue(PremiumRoutes.exportPage("https://voiceapp.example/messages//"))
        assertFalse(PremiumRoutes.exportPage("https://voiceapp.example/"))
        // A blob counts as the page's own only when its origin is exactly the page's origin and an
        // id follows the slash.
        assertTrue(PremiumRoutes.ownBlob("https://voiceapp.example/create", "blob:https://voiceapp.example/1f2e"))
        assertFalse(PremiumRoutes.ownBlob("https://voiceapp.example/create", "blob:https://www.voiceapp.example/1f2e"))
        assertFalse(PremiumRoutes.ownBlob("https://voiceapp.example/create", "blob:https://voiceapp.example/"))
        assertFalse(PremiumRoutes.ownBlob("https://voiceapp.example/create", "https://voiceapp.example/1f2e"))
    }

    companion object {
        /** The launcher intent, resolved from the manifest as a launcher would. */
        fun launcher(): Intent {
            // setPackage limits the query to this app. first() throws if the manifest declares no
            // launcher activity.
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.evtazo.android")
            val found = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0).first().activityInfo
            // The explicit component makes the intent start exactly the activity the query found.
            return intent.setClassName(found.packageName, found.name)
        }

        /**
         * The first WebView in the pre-order of views.
         */
        fun webView(activity: MainActivity): WebView = views(activity.window.decorView).filterIsInstance<WebView>().first()

        fun button(activity: MainActivity, text: String): Button =
            views(activity.window.decorView).filterIsInstance<Button>().first { it.text == text }

        /** A layer is shown when the view with that text and all its parents are visible. */
        fun layerShown(activity: MainActivity, text: String): Boolean {
            // Walks from the view up through its parents. The decor view's parent is not a View,
            // so the cast gives null and ends the walk.
            val view = views(activity.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text == text }
            var current: View? = view
            while (current != null) {
                if (current.visibility != View.VISIBLE) return false
                current = current.parent as? View
            }
            return true
        }

        fun views(root: View): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    }
}
