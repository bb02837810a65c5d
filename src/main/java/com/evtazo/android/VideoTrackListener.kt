/*
 * Ends the cast when a track callback fires, launching end on the service scope unless ending is
 * already set.
 */
package com.evtazo.android

import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch

internal class VideoTrackListener(private val service: ScreenCastService) : (Track) -> Unit {
    override fun invoke(track: Track) {
        service.scope.launch { if (!service.ending) service.end("Android ekran paylaşımını durdurdu.") }
    }
}
