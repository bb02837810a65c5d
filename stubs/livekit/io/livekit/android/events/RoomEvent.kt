/*
 * Stand-in for LiveKit's room events (see io/livekit/android/LiveKit.kt).
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.MutableSharedFlow

sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}

class EventListenable<T> {
    val events = MutableSharedFlow<T>(extraBufferCapacity = 16)
}
