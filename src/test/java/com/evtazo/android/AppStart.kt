package com.evtazo.android

import android.view.View
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Starts the app in its host (README): the launcher intent from the manifest creates
 * MainActivity, the page loads, and what the screen shows is printed.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.launcher()).setup().get()
        val web = MainActivityTest.webView(activity)
        println("${activity.packageManager.getApplicationLabel(activity.applicationInfo)} · ${activity.componentName.shortClassName} loads ${web.url}")
        Page.load(web)
        val layers = MainActivityTest.views(activity.window.decorView).filter { it.visibility == View.VISIBLE && it.parent === web.parent }
        println("visible: " + layers.joinToString { if (it === web) "web page ${web.url}" else it.javaClass.simpleName })
    }
}
