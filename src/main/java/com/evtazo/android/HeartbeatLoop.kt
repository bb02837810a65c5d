package com.evtazo.android

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Heartbeat loop. A 401/403/404/422, or exceeding the 24s local blackout limit,
// means the broadcast or its permission is gone and must end locally.
internal suspend fun CoroutineScope.heartbeatLoop(api: ScreenApi, service: ScreenCastService) {
    while (isActive) {
        // The delay comes first, so the first heartbeat goes out 8 s after start.
        delay(8_000)
        try {
            val info = api.post("heartbeat")
            // Only a successful post refreshes lastBeat, which the blackout check measures from.
            service.lastBeat = SystemClock.elapsedRealtime()
            if (service.published && !info.optBoolean("screen_allowed")) {
                service.end("Ekran paylaşma iznin kaldırıldı.")
                return
            }
            if (service.published && !service.rtcReconnecting && ScreenState.state.value.phase == "reconnecting") {
                service.show("publishing", "Ekranın yayında.")
            }
        } catch (c: CancellationException) {
            // Rethrow cancellation so the loop stops instead of counting it as a transient error.
            throw c
        } catch (e: Exception) {
            // Example: last success at 100 s, so any failure from 124 s on ends the cast.
            val staleBlackout = SystemClock.elapsedRealtime() - service.lastBeat >= 24_000
            if ((e is ScreenApi.Rejected && e.status in listOf(401, 403, 404, 422)) || staleBlackout) {
                service.end("Yayın bağlantısı veya izni sona erdi. Odaya dönüp yeniden bağlan.")
                return
            }
            // transient error: show reconnecting and keep looping.
            service.show("reconnecting", "Bağlantı yeniden kuruluyor…")
        }
    }
}
