/*
 * Runs a playlist write for an owner and epoch. Any non-cancellation exception counts as a failed
 * write, and the write-failed message appears only if that session is still current.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException
import ru.welvetec.android.R

internal suspend fun MusicViewModel.editPlaylists(
    write: suspend (String, Long) -> Boolean,
    owner: String,
    epoch: Long,
) {
    val persisted = try {
        write(owner, epoch)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (ignored: Exception) {
        false
    }
    if (!persisted && session.isCurrent(owner, epoch)) {
        local.value = local.value.copy(
            messageRes = R.string.music_playlist_write_failed,
        )
    }
}
