package com.evtazo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import com.evtazo.backend.SiteBackend
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: the page helper's shadows, and the site's back end with one bound
 * device, seeded as CallRegistration's save stores it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page.Features::class, Page.Compat::class, Page.Renderer::class])
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private var site: SiteBackend? = null

    /** The back end, started on first use with the bound device registered. */
    fun backend(): SiteBackend = site ?: SiteBackend.start().also { site = it; it.device(DEVICE, SECRET) }

    fun bindDevice() {
        binding(context).edit().putString("device", DEVICE).putString("secret", SECRET)
            .putString("origin", "https://voiceapp.example").putString("sessionFingerprint", FINGERPRINT)
            .putString("tokenFingerprint", NotificationPolicy.digest("token")).putLong("verifiedAt", System.currentTimeMillis())
            .putInt("notificationProtocol", 26).putBoolean("notificationActive", true).commit()
    }

    /** The system's permission dialog answers the activity's pending request, granting all it asked; returns what it asked. */
    fun allow(activity: Activity): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
        return names.toList()
    }

    @After
    fun resetHost() {
        site?.stop()
        Page.reset()
    }

    companion object {
        const val DEVICE = "PD-0123456789abcdef0123456789abcdef"
        const val SECRET = "device-secret-0123456789abcdefghijkl"
        const val FINGERPRINT = "f00dfeedf00dfeedf00dfeedf00dfeedf00dfeedf00dfeedf00dfeedf00dfeed"
    }
}

/** Polls probe, idling the main looper, until it answers non-null and not false (10 s at most). */
fun <T : Any> until(probe: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idleMainLooper()
        probe()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
