/*
 * Suspends until firstFrame completes; an exceptional completion is rethrown here.
 */
package com.evtazo.android

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFirstFrame(firstFrame: CompletableDeferred<Unit>): Unit = firstFrame.await()
