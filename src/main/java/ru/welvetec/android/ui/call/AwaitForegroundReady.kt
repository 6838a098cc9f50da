/*
 * Suspends the caller until the session's foregroundReady signal completes.
 */
package ru.welvetec.android.ui.call

internal suspend fun awaitForegroundReady(call: DirectCallSession) {
    call.foregroundReady.await()
}
