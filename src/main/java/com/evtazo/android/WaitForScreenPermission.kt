package com.evtazo.android

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.delay

// Wait until the local participant may publish the screen share, and also its audio
// when mic or program audio is on.
internal suspend fun waitForScreenPermission(
    room: Room,
    service: ScreenCastService
) {
    // Null permissions count as denied. Polls every 50 ms with no limit, exiting on grant or
    // cancellation.
    while (
        room.localParticipant.permissions?.canPublishSources?.contains(Track.Source.SCREEN_SHARE) != true ||
        ((service.micOn || service.programOn) &&
            room.localParticipant.permissions?.canPublishSources?.contains(Track.Source.SCREEN_SHARE_AUDIO) != true)
    ) {
        delay(50)
    }
}
