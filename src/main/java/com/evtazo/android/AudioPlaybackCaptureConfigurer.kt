package com.evtazo.android

import android.media.AudioAttributes
import android.media.AudioPlaybackCaptureConfiguration
import android.os.Process

// Game, media and unknown audio usages, excluding this app's own playback by UID.
internal val audioPlaybackCaptureConfigurer: AudioPlaybackCaptureConfiguration.Builder.() -> Unit = {
    addMatchingUsage(AudioAttributes.USAGE_GAME)
    addMatchingUsage(AudioAttributes.USAGE_MEDIA)
    addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
    excludeUid(Process.myUid())
}
