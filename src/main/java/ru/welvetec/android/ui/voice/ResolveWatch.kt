/*
 * Resolves the watch state's videoId, which must be non-null, through watchApi.
 */
package ru.welvetec.android.ui.voice

internal suspend fun resolveWatch(
    session: VoiceSession,
    next: VoiceWatchState,
): WatchResolved = session.watchApi.resolve(next.videoId!!)
