/*
 * Uploads a track from a content Uri under one account and generation, then writes a failure
 * message or clears it in the local state. Results, errors and the final uploading reset are
 * applied only while that account and generation are still current.
 */
package ru.welvetec.android.ui.music

import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.welvetec.android.R
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.auth.withAccount

internal suspend fun MusicViewModel.upload(account: String, generation: Long, uri: Uri) {
    try {
        val saved: MusicTrack? = withAccount(account, generation) { uploadTrackCall(uri) }
        // A cancellation during the upload stops here, so no message is written after
        // cancellation.
        currentCoroutineContext().ensureActive()
        if (!session.isCurrent(account, generation)) return
        local.value = local.value.copy(
            messageRes = if (saved == null) R.string.music_upload_failed else null,
        )
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an upload failure.
        throw e
    } catch (e: Exception) {
        if (session.isCurrent(account, generation)) {
            local.value = local.value.copy(messageRes = R.string.music_upload_failed)
        }
    } finally {
        // Runs after success, failure or cancellation.
        if (session.isCurrent(account, generation)) local.value = local.value.copy(uploading = false)
    }
}
