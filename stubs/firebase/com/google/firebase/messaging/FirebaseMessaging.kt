/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging). Google's push service
 * can't be had here. The device's token is made once and kept in the app's preferences; when it
 * is made, the app's MESSAGING_EVENT service gets NEW_TOKEN, as FCM does it.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val store = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
            store.getString("token", null)?.let { return Task(it) }
            val bytes = ByteArray(105).also { SecureRandom().nextBytes(it) }
            val made = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            store.edit().putString("token", made).apply()
            // FCM hands NEW_TOKEN to the service that declares MESSAGING_EVENT, by its name.
            val service = context.packageManager.queryIntentServices(
                Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.packageName), 0
            ).firstOrNull()?.serviceInfo
            if (service != null) context.startService(
                Intent(FirebaseMessagingService.NEW_TOKEN).setClassName(service.packageName, service.name).putExtra("token", made)
            )
            return Task(made)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
