/*
 * Deletes a track on the server under one account and generation, then removes it from the
 * playback queue and from the stored library. Problems show up as a messageRes on local state, and
 * cancellation is rethrown rather than reported.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.welvetec.android.R
import ru.welvetec.core.network.auth.withAccount

internal suspend fun MusicViewModel.deleteTrack(account: String, generation: Long, trackId: String) {
    try {
        val deleted = withAccount(account, generation) {
            MusicDeleteCall(this, trackId)()
        }
        // If the coroutine was cancelled while the call ran, this throws and the queue and library
        // are never touched.
        currentCoroutineContext().ensureActive()
        // Results for a session that is no longer current are dropped.
        if (!session.isCurrent(account, generation)) return
        if (!deleted) {
            local.value = local.value.copy(messageRes = R.string.music_delete_failed)
            return
        }
        // The queue is updated before the library write, so the track leaves the queue even if
        // persisting fails.
        controller.removeQueueTrack(trackId)
        val persisted = playlists.removeLibraryTrack(account, generation, trackId)
        if (!persisted && session.isCurrent(account, generation)) {
            local.value = local.value.copy(messageRes = R.string.music_playlist_write_failed)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation propagates instead of showing up as a delete failure.
        throw cancelled
    } catch (ignored: Exception) {
        if (session.isCurrent(account, generation)) {
            local.value = local.value.copy(messageRes = R.string.music_delete_failed)
        }
    }
}
