/*
 * Posts one notification item in the background and acknowledges it only if posting succeeds. A
 * job whose device or binding digest no longer matches the stored binding, that has expired, or
 * that has run six or more attempts ends as success, so it is not retried; only an IOException
 * leads to a retry.
 */
package com.evtazo.android

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    val binding = GeneralNotifications.binding(applicationContext) ?: return Result.success()
    val id = inputData.getString("job") ?: return Result.success()
    val expires = inputData.getLong("expires", 0L)
    if (inputData.getString("device") != binding.device || inputData.getString("binding") != binding.digest || !NotificationPolicy.validExpiry(expires, System.currentTimeMillis()) || runAttemptCount >= 6) return Result.success()
    return try {
      val item = GeneralNotifications.resolve(applicationContext, binding, id) ?: return Result.success()
      if (GeneralNotifications.post(applicationContext, binding, item)) {
        GeneralNotifications.acknowledge(applicationContext, binding, id)
      }
      Result.success()
    } catch (e: IOException) {
      Result.retry()
    }
  }
}
