/*
 * Stand-in for LiveKit's Android SDK (io.livekit.android). The real SDK is a media engine on
 * native WebRTC talking to a LiveKit media server; neither runs on a JVM host. This keeps the
 * members the app calls: a room that connects, grants publishing, publishes and unpublishes
 * tracks, and reports its events as a flow.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
