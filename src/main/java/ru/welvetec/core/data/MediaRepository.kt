/*
 * Turns a local file into a sent chat message. `upload` posts the file as a multipart "file" part
 * under the signed-in account. `send` then combines the returned URL (with its poster, via
 * `withMediaPoster`), the caption and a marker into message text and passes it to
 * `MessageRepository`. Each path reads `selfId` and `generation` before the network call and
 * checks `isCurrent` afterwards, so a result from a session that ended mid-upload is discarded.
 * Failures come back as null or `UploadFailed`, not as exceptions.
 */
package ru.welvetec.core.data

import java.io.File
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MediaApi
import ru.welvetec.core.network.api.UploadResponse
import ru.welvetec.core.network.auth.withAccount

/**
 * Uploads attachments to the WelveTec media store and sends them as messages
 * whose text carries the media URL.
 *
 *  - Photos / files: `URL` or `URL\nCaption`.
 *  - Round video ("кружок"): `URL?circle=1`, optionally followed by `\nCaption`.
 *  - Voice message: `URL?voice=1`, optionally followed by `\nCaption`.
 */
@Singleton
class MediaRepository @Inject constructor(
    private val mediaApi: MediaApi,
    private val messages: MessageRepository,
    private val session: SessionRepository,
) {
    /** Uploads one file and returns its public URL (null on failure). */
    suspend fun upload(file: File, mimeType: String?): String? {
        // With no signed-in account nothing is uploaded, and the generation read here is what
        // `isCurrent` later compares against.
        val owner = session.selfId ?: return null
        val epoch = session.generation
        return uploadForAccount(file, mimeType, owner, epoch)?.url
    }

    /** Uploads as [owner]; the response is dropped if the session changed meanwhile. */
    private suspend fun uploadForAccount(
        file: File,
        mimeType: String?,
        owner: String,
        epoch: Long,
    ): UploadResponse? = try {
        // A null mime type falls back to octet-stream; a string that cannot be parsed yields a
        // body with no content type.
        val type = (mimeType ?: "application/octet-stream").toMediaTypeOrNull()
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody(type),
        )
        val response = withAccount(owner, epoch) { mediaApi.upload(part) }
        // If the session changed during the request, `takeIf` yields null, so callers see the same
        // result as a failed upload.
        response.takeIf { session.isCurrent(owner, epoch) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels, instead of being turned into
        // null by the catch-all below.
        throw e
    } catch (_: Exception) {
        null
    }

    /**
     * Uploads [file] and sends the resulting attachment to [chatId] as [senderId].
     * [marker] flags a round video or a voice message.
     */
    suspend fun send(
        chatId: String,
        senderId: String,
        file: File,
        mimeType: String?,
        caption: String = "",
        marker: MediaMarker = MediaMarker.None,
        replyToId: String? = null,
    ): MediaSendResult {
        val owner = session.selfId ?: return MediaSendResult.UploadFailed
        val epoch = session.generation
        // Only the signed-in account may send; any other `senderId` fails before uploading.
        if (senderId != owner) return MediaSendResult.UploadFailed
        val uploaded = uploadForAccount(file, mimeType, owner, epoch)
            ?: return MediaSendResult.UploadFailed
        if (!session.isCurrent(owner, epoch)) return MediaSendResult.UploadFailed
        val text = encode(
            WelveTecEndpoints.withMediaPoster(uploaded.url, uploaded.poster),
            caption,
            marker,
        )
        val id = messages.send(chatId, senderId, text, replyToId)
        // An empty id from `messages.send` counts as failure.
        return if (id.isNotEmpty()) MediaSendResult.Sent(id) else MediaSendResult.UploadFailed
    }

    companion object {
        /**
         * Builds the message text: the URL with the marker query parameter
         * (`circle=1` / `voice=1`), then the trimmed caption on a new line if non-empty.
         */
        fun encode(url: String, caption: String, marker: MediaMarker): String {
            val withMarker = when (marker) {
                MediaMarker.None -> url
                MediaMarker.Circle -> withParam(url, "circle=1")
                MediaMarker.Voice -> withParam(url, "voice=1")
            }
            val trimmed = caption.trim()
            // For example, `encode("u?x=1", "  hi ", Voice)` gives "u?x=1&voice=1\nhi", while a
            // blank caption leaves the URL alone.
            return if (trimmed.isEmpty()) withMarker else "$withMarker\n$trimmed"
        }

        private fun withParam(url: String, param: String): String {
            val sep = if (url.contains('?')) "&" else "?"
            return "$url$sep$param"
        }
    }
}
