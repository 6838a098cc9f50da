package ru.welvetec.android.ui.music

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welvetec.android.ui.media.mediaCallsFor
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.auth.AccountRequest

/**
 * Where the kept copy of a track lives: `files/music/<account>/<track id>`, both parts
 * percent-encoded so any id makes a single file name.
 */
internal fun MusicViewModel.offlineFile(account: String, trackId: String): File =
    File(context.filesDir, "music/${Uri.encode(account)}/${Uri.encode(trackId)}")

/**
 * Fetches the track's stream into its offline file. The audio is written to a `.part` file first
 * and renamed only once complete, so a cancelled or failed download never leaves a file that would
 * be played as a kept copy.
 */
internal suspend fun MusicViewModel.downloadTrack(account: String, generation: Long, track: MusicTrack) {
    val target = offlineFile(account, track.id)
    val partial = File(target.path + ".part")
    try {
        val url = repository.streamUrl(account, track.id)
        withContext(Dispatchers.IO) {
            target.parentFile?.mkdirs()
            // The call carries the account that asked, so a switch meanwhile fails the download.
            val call = context.mediaCallsFor(AccountRequest(account, generation)).newCall(Request.Builder().url(url).build())
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed (HTTP ${response.code})")
                val body = requireNotNull(response.body)
                // OkHttp reports -1 when the length is unknown; progress then stays at 0 until done.
                val total = body.contentLength()
                var copied = 0L
                var shown = 0f
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked once per chunk, so cancelling stops a long download.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // Progress stays below 1, which marks a finished copy, and is published
                            // in steps of at least 1% to keep state updates few.
                            val progress = if (total > 0) (copied.toFloat() / total).coerceAtMost(0.99f) else 0f
                            if (progress - shown >= 0.01f && session.isCurrent(account, generation)) {
                                shown = progress
                                local.update { it.copy(downloads = it.downloads + (track.id to progress)) }
                            }
                        }
                    }
                }
            }
            if (!partial.renameTo(target)) throw IOException("Couldn't keep the downloaded track")
        }
        if (session.isCurrent(account, generation)) {
            local.update { it.copy(downloads = it.downloads + (track.id to 1f)) }
        }
    } catch (cancelled: CancellationException) {
        partial.delete()
        if (session.isCurrent(account, generation)) local.update { it.copy(downloads = it.downloads - track.id) }
        throw cancelled
    } catch (ignored: Exception) {
        // A failed download leaves no entry, so the track offers the download again.
        partial.delete()
        if (session.isCurrent(account, generation)) local.update { it.copy(downloads = it.downloads - track.id) }
    }
}

/** Marks the library tracks whose kept copy is on the device. */
internal suspend fun MusicViewModel.markOfflineTracks(account: String) {
    val kept = withContext(Dispatchers.IO) {
        repository.library.value.filter { offlineFile(account, it.id).isFile }.map { it.id }
    }
    if (kept.isEmpty() || session.selfId != account) return
    local.update { current -> current.copy(downloads = current.downloads + kept.associateWith { 1f }) }
}
