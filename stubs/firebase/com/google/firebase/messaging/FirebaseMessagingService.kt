/*
 * Stand-in for FCM's FirebaseMessagingService (see FirebaseMessaging.kt). It takes the intents FCM
 * would deliver, MESSAGING_EVENT with the message's data as string extras and NEW_TOKEN with the
 * token, and hands them to onMessageReceived / onNewToken on a worker thread, one at a time.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        worker.execute {
            when (intent?.action) {
                MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
                NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() { worker.shutdown(); super.onDestroy() }

    companion object {
        const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
