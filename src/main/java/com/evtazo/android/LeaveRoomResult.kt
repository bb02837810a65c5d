package com.evtazo.android

import org.json.JSONObject

// Posts "leave" and wraps the outcome; a missing api counts as a successful null result.
internal suspend fun leaveRoomResult(service: ScreenCastService): Result<JSONObject?> {
    return try {
        // api is read once, so the null check and the post use the same instance.
        val activeApi = service.api
        if (activeApi == null) {
            Result.success(null)
        } else {
            Result.success(activeApi.post("leave"))
        }
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
