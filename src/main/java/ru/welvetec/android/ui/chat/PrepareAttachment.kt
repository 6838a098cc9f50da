package ru.welvetec.android.ui.chat

import android.content.Context
import android.provider.OpenableColumns
import java.util.concurrent.CancellationException
import ru.welvetec.android.ui.media.AttachmentSelection
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.network.api.MusicTrack

/** Largest attachment the composer hands to the upload: 100 MB. */
internal const val ATTACHMENT_MAX_BYTES = 100L * 1024L * 1024L

/**
 * What a picked attachment became once prepared for sending: a file ready for upload, a track
 * shared by reference, or one of the two failures.
 */
internal sealed interface Prepared {
    /** Larger than [ATTACHMENT_MAX_BYTES]. */
    data object TooLarge : Prepared

    /** The source could not be read. */
    data object Unreadable : Prepared

    /** A successful preparation. */
    sealed interface File : Prepared

    data class FileBytes(val file: java.io.File, val mime: String, val kind: MediaMarker) : File

    data class Shared(val track: MusicTrack) : File
}

/**
 * Turns [selection] into something the composer can send. A picked Uri is copied into the cache
 * (its size is checked first when the provider reports it, and the copy stops at the limit too), a
 * camera capture is sent as the JPEG it already is, and a track goes by reference.
 */
internal suspend fun prepareAttachment(context: Context, selection: AttachmentSelection): Prepared =
    when (selection) {
        is AttachmentSelection.Track -> Prepared.Shared(selection.track)
        is AttachmentSelection.Capture ->
            if (selection.file.isFile) Prepared.FileBytes(selection.file, "image/jpeg", MediaMarker.None) else Prepared.Unreadable
        is AttachmentSelection.Media -> {
            val declared = runCatching {
                context.contentResolver.query(selection.uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
            }.getOrNull()
            if (declared != null && declared > ATTACHMENT_MAX_BYTES) {
                Prepared.TooLarge
            } else {
                try {
                    val file = MediaFiles.copyToCache(context, selection.uri, ATTACHMENT_MAX_BYTES)
                    val mime = MediaFiles.mimeOf(context, selection.uri) ?: "application/octet-stream"
                    Prepared.FileBytes(file, mime, MediaMarker.None)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // copyToCache stops with an IllegalStateException once the copy passes the
                    // limit, which happens when the provider did not report a size.
                    if (declared == null && e is IllegalStateException && e.message?.contains("limit") == true) {
                        Prepared.TooLarge
                    } else {
                        Prepared.Unreadable
                    }
                }
            }
        }
    }
