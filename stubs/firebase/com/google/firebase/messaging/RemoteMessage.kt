/*
 * Stand-in for FCM's RemoteMessage (see FirebaseMessaging.kt): the data pairs are the delivered
 * extras without FCM's own "google." and "gcm." keys; google.priority gives the priority.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet()
        .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && extras.getString(it) != null }
        .associateWith { extras.getString(it)!! }
    val priority = when (extras.getString("google.priority")) {
        "high" -> PRIORITY_HIGH
        "normal" -> PRIORITY_NORMAL
        else -> PRIORITY_UNKNOWN
    }

    companion object {
        const val PRIORITY_UNKNOWN = 0
        const val PRIORITY_HIGH = 1
        const val PRIORITY_NORMAL = 2
    }
}
