/*
 * Stand-in for LiveKit's local participant (see io/livekit/android/LiveKit.kt).
 */
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import livekit.org.webrtc.ScreenCapturerAndroid

class ParticipantPermission(val canPublishSources: List<Track.Source>)

class VideoTrackPublishOptions(val source: Track.Source)

class AudioTrackPublishOptions(val source: Track.Source)

class LocalParticipant(private val room: Room) {
    @Volatile var permissions: ParticipantPermission? = null
    /** What the room publishes now, by source. */
    val published = LinkedHashMap<Track.Source, Track>()

    /**
     * videoProcessor is ignored here, so frames reach the sinks unprocessed, while the SDK runs
     * screencast frames through the given processor.
     */
    fun createScreencastTrack(
        name: String,
        mediaProjectionPermissionResultData: Intent,
        options: LocalVideoTrackOptions,
        videoProcessor: Any?,
        onStop: (Track) -> Unit,
    ) = LocalScreencastVideoTrack(name, ScreenCapturerAndroid(room.context, mediaProjectionPermissionResultData), options, onStop)

    fun createVideoTrack(name: String, options: LocalVideoTrackOptions) = LocalVideoTrack(name, null, options)

    fun createAudioTrack(name: String) = LocalAudioTrack(name, room.lkObjects.audioDeviceModule)

    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions) = publish(track, options.source)

    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions) = publish(track, options.source)

    /** Refused without a connection, without the source's permission, or for a stopped track. */
    private fun publish(track: Track, source: Track.Source): Boolean {
        if (room.url == null || permissions?.canPublishSources?.contains(source) != true || track.stopped) return false
        track.source = source
        published[source] = track
        return true
    }

    fun unpublishTrack(track: Track) {
        if (published.values.remove(track)) track.stop()
    }

    internal fun unpublishAll() = published.values.toList().forEach { unpublishTrack(it) }
}
