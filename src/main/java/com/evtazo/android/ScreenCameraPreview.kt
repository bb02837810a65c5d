/*
 * Holds the single camera feed shared with ScreenCameraActivity; null means none is published.
 */
package com.evtazo.android

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack

import kotlinx.coroutines.flow.MutableStateFlow

object ScreenCameraPreview {
    data class Feed(val roomId: String, val room: Room, val track: LocalVideoTrack)
    val feed = MutableStateFlow<Feed?>(null)
}
