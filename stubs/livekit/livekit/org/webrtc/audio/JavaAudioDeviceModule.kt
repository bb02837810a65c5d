/*
 * Stand-in for LiveKit's WebRTC audio device module: only the microphone record switch.
 */
package livekit.org.webrtc.audio

class JavaAudioDeviceModule {
    @Volatile var recordEnabled = true
        private set

    fun setAudioRecordEnabled(enabled: Boolean) { recordEnabled = enabled }
}
