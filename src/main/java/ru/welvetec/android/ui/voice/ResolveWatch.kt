package ru.welvetec.android.ui.voice

/**
 * Callers must pass a state with a videoId; null throws.
 */
private suspend fun resolveWatch(
    session: VoiceSession,
    next: VoiceWatchState,
): WatchResolved = session.watchApi.resolve(next.videoId!!)
