/*
 * Bounds the leave request to 6.5 seconds; null means it timed out.
 */
package com.evtazo.android

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal suspend fun leaveRoomWithTimeout(
    service: ScreenCastService
): Result<JSONObject?>? = withTimeoutOrNull(6500L) {
    leaveRoomResult(service)
}
