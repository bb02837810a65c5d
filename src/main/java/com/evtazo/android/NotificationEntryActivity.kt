/*
 * Handles a notification tap by checking the intent extras against the stored binding, resolving
 * the job on a background thread, then rechecking on the UI thread before handing MainActivity an
 * open token. On any failed check the activity finishes, with a toast if resolving failed.
 */
package com.evtazo.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

class NotificationEntryActivity : Activity() {
    /**
     * Single background thread for resolve, shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(TextView(this).apply { setText(R.string.notifications_opening); setPadding(32, 48, 32, 32) })
        val binding = GeneralNotifications.binding(this)
        val device = intent.getStringExtra("device")
        val bindingDigest = intent.getStringExtra("binding")
        val job = intent.getStringExtra("job").orEmpty()
        val expires = intent.getLongExtra("expires", 0)
        // Requires a stored binding, matching device and digest, job and expiry accepted by
        // NotificationPolicy, and a data URI equal to the one rebuilt from the binding digest and
        // job.
        val valid = binding != null && device == binding.device && bindingDigest == binding.digest && NotificationPolicy.validJob(job) &&
            NotificationPolicy.validExpiry(expires, System.currentTimeMillis()) &&
            intent.dataString == "evtazo-notification://open/${binding.digest}/$job"
        // Invalid taps finish silently, with no toast.
        if (!valid) {
            finish()
            return
        }
        executor.execute {
            // An exception from resolve is treated the same as no notification.
            val notification = runCatching { GeneralNotifications.resolve(this, binding, job) }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The binding is checked again because it may have changed during the background
                // work.
                if (notification == null || !GeneralNotifications.current(this, binding)) {
                    Toast.makeText(this, R.string.notifications_unavailable, Toast.LENGTH_SHORT).show()
                    finish()
                    return@runOnUiThread
                }
                // Uses the earlier of the intent expiry and the resolved notification's expiry.
                val open = GeneralNotifications.beginOpen(this, binding, job, minOf(expires, notification.expires))
                // MainActivity starts only if beginOpen returns a token; the activity finishes
                // either way.
                if (open != null) startActivity(Intent(this, MainActivity::class.java).putExtra(GeneralNotifications.OPEN_EXTRA, open).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Interrupts any pending resolve; a late result still stops at the finishing check in the
        // UI callback.
        executor.shutdownNow()
        super.onDestroy()
    }
}
