/*
 * Keeps the current cast status in one process-wide MutableStateFlow. Its State value is replaced
 * as a whole, so collectors and readers such as the publish loop see a consistent snapshot of its
 * phase.
 */
package com.evtazo.android

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object ScreenState {
    val state = MutableStateFlow(State())

    data class State(
        val room: String = "",
        val phase: String = "idle",
        val mic: Boolean = false,
        val program: Boolean = false,
        val message: String = "",
        val audioAvailable: Boolean = false,
        val programAvailable: Boolean = false,
        val camera: Boolean = false,
        val cameraBusy: Boolean = false,
        val cameraMessage: String = "",
    ) {
        // Writes each field under its own name and adds a type of state. It also always sets
        // protocol to 2 and cameraSupported to true, whatever the fields hold.
        fun json(): String = JSONObject()
            .put("type", "state").put("room", room).put("phase", phase).put("mic", mic)
            .put("program", program).put("message", message).put("audioAvailable", audioAvailable)
            .put("programAvailable", programAvailable).put("protocol", 2)
            .put("cameraSupported", true).put("camera", camera)
            .put("cameraBusy", cameraBusy).put("cameraMessage", cameraMessage).toString()
    }
}
