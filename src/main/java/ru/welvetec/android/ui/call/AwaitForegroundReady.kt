package ru.welvetec.android.ui.call

private suspend fun awaitForegroundReady(call: DirectCallSession) {
    // Suspends until foregroundReady completes.
    call.foregroundReady.await()
}
