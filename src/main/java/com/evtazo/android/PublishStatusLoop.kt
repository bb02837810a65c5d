/*
 * Polls a published ScreenCastService every 1.5 seconds for as long as the coroutine is active and
 * the service stays published. If the camera is published but no frame has arrived for more than 8
 * seconds, it releases the camera, clears cameraWanted and shows a message. It promotes the
 * foreground service again only when the foreground currently holds the camera, and ignores any
 * failure there. When program audio is on and the shared phase is publishing, it reports whether
 * program sound is being detected.
 */
package com.evtazo.android

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.publishStatusLoop(service: ScreenCastService) {
    while (isActive && service.published) {
        delay(1500)
        // No camera frames for a while: drop the camera but keep screen and audio going.
        if (service.cameraPublished && SystemClock.elapsedRealtime() - service.lastCameraFrame > 8000) {
            service.releaseCamera()
            service.cameraWanted = false
            service.cameraMessage =
                "Kameradan görüntü alınamıyor. Kamera iznini ve başka uygulamaları kontrol edip yeniden açabilirsin. Ekran ve ses yayını sürüyor."
            if (service.foregroundHasCamera) runCatching { service.promote(false) }
            service.show(
                if (service.rtcReconnecting) "reconnecting" else "publishing",
                "Ekranın yayında.",
            )
        }
        if (service.programOn && ScreenState.state.value.phase == "publishing") {
            // A signal counts as heard only if it is under 4000 ms old: 3500 ms since
            // lastProgramSignal counts, while 4000 ms does not.
            val heard = SystemClock.elapsedRealtime() - service.lastProgramSignal < 4000
            service.show(
                "publishing",
                if (heard) "Ekran yayında · Program sesi algılanıyor." else "Ekran yayında · Program sesi algılanmıyor. Oyunun sesini ve paylaşım desteğini kontrol et.",
            )
        }
    }
}
