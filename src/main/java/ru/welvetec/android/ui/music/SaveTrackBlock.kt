/*
 * Saves one catalog track through saveTrackCall and writes the outcome into local state. Each
 * write, including the finally step that clears busyTrackId, happens only while session.isCurrent
 * still accepts this account and generation.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import ru.welvetec.android.R
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.auth.withAccount

internal suspend fun MusicViewModel.saveTrackBlock(
    account: String,
    generation: Long,
    track: MusicCatalogTrack,
) {
    try {
        val saved = withAccount(account, generation) {
            saveTrackCall(track)
        }
        // Stops here if the coroutine was cancelled during the call, so a cancelled save never
        // edits state.
        coroutineContext.ensureActive()
        if (session.isCurrent(account, generation)) local.value = local.value.copy(
            messageRes = if (saved == null) R.string.music_save_failed else null,
            // The saved hit now shows as held by the library, as a new search would show it.
            catalog = local.value.catalog.map { if (saved != null && it.key == track.key) it.copy(trackId = saved.id) else it },
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so that the handler below does not report cancellation as a failed save.
        throw cancelled
    } catch (_: Exception) {
        if (session.isCurrent(account, generation)) local.value = local.value.copy(
            messageRes = R.string.music_save_failed,
        )
    } finally {
        if (session.isCurrent(account, generation)) local.value = local.value.copy(
            busyTrackId = null,
        )
    }
}
