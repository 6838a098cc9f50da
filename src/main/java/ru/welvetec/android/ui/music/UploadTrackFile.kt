/*
 * Copies the content behind a Uri into a temp file in the cache directory, reads its tags and
 * uploads it through repository.upload. The temp file is deleted afterwards. A missing stream or
 * an empty copy returns null without uploading, and a blank tag title falls back to the display
 * name without its extension.
 */
package ru.welvetec.android.ui.music

import android.net.Uri

import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import ru.welvetec.core.network.api.MusicTrack

internal suspend fun MusicViewModel.uploadTrackFile(uri: Uri): MusicTrack? {
    val displayName = displayName(uri) ?: "track.mp3"
    // Only a short alphanumeric extension is used for the temp file name
    val extension = displayName.substringAfterLast('.', "audio")
        .take(12)
        .takeIf { value -> value.matches(Regex("[a-zA-Z0-9]+")) } ?: "audio"
    // For example, "Song.FLAC" gives a temp file ending ".FLAC", while "mix.b-c" fails the pattern
    // and gets ".audio".
    val cache = File.createTempFile("music-", ".$extension", context.cacheDir)
    try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(cache).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before each 64 KiB read, so cancellation stops a long copy partway.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } ?: return null
        if (cache.length() == 0L) return null
        coroutineContext.ensureActive()
        val metadata = tags(cache)
        val contentType = context.contentResolver.getType(uri)
        return repository.upload(
            file = cache,
            mimeType = contentType,
            title = metadata.title?.takeIf(String::isNotBlank) ?: displayName.substringBeforeLast('.'),
            artist = metadata.artist,
            album = metadata.album,
            durationSeconds = metadata.durationSeconds,
        )
    } finally {
        // Runs on every exit path, including the early null returns and cancellation.
        cache.delete()
    }
}
