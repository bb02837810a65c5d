/*
 * Maps LiveKit room events onto the service's shown state: a disconnect ends the cast unless it is
 * already ending, and reconnect events toggle rtcReconnecting and the status text.
 */
package com.evtazo.android

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.collect

// Observe RTC disconnect/reconnect so the shown state doesn't stay stale.
internal suspend fun collectRoomEvents(room: Room, service: ScreenCastService) {
    room.events.events.collect { ev ->
        when (ev) {
            is RoomEvent.Disconnected -> if (!service.ending) service.end("Yayın bağlantısı sona erdi.")
            is RoomEvent.Reconnecting -> {
                // Set before showing, so the heartbeat loop won't switch the phase back to
                // publishing mid-reconnect.
                service.rtcReconnecting = true
                service.show("reconnecting", "Bağlantı yeniden kuruluyor…")
            }
            is RoomEvent.Reconnected -> {
                service.rtcReconnecting = false
                if (service.published) service.show("publishing", "Ekranın yayında.")
            }
            else -> {}
        }
    }
}
