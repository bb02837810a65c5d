/*
 * Stand-in for LiveKit's Room (see io/livekit/android/LiveKit.kt).
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.track.Track
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class LKObjects(val audioDeviceModule: JavaAudioDeviceModule)

class Room(val context: Context) {
    val lkObjects = LKObjects(JavaAudioDeviceModule())
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    var url: String? = null
        private set

    /** The media server grants what the token allows: the sources its caller set for it, else every source. */
    suspend fun connect(url: String, token: String) {
        require(url.startsWith("wss://") && token.isNotEmpty())
        this.url = url
        localParticipant.permissions = ParticipantPermission(grants[token] ?: Track.Source.values().toList())
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) { viewRenderer.initialized = true }

    fun disconnect() {
        if (url == null) return
        url = null
        localParticipant.unpublishAll()
        localParticipant.permissions = null
        events.events.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = disconnect()

    companion object {
        /** The media server's grants by token, seeded by its caller. */
        val grants = java.util.concurrent.ConcurrentHashMap<String, List<Track.Source>>()
    }
}
