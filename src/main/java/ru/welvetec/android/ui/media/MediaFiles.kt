package ru.welvetec.android.ui.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.AccountRequests

/**
 * Helpers for staging media files in the cache `capture/` directory and for
 * exporting delivered media to the public gallery.
 */
object MediaFiles {

    /**
     * Appended to the package name to form the FileProvider authority in `shareUri`.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /** `<cache>/capture/`, created if missing. */
    fun captureDir(context: Context): File =
        File(context.cacheDir, "capture").apply { mkdirs() }

    /**
     * Only builds a path; nothing is created on disk until something writes to it.
     */
    fun newFile(context: Context, extension: String): File =
        File(captureDir(context), "mw-${System.currentTimeMillis()}.$extension")

    /** A `content://` Uri for [file], served by the app's FileProvider. */
    fun shareUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}$AUTHORITY_SUFFIX", file)

    fun mimeOf(context: Context, uri: Uri): String? =
        context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                uri.toString().substringAfterLast('.', "").lowercase(),
            )

    /**
     * The file extension of [uri]: the display name's suffix when it is one to
     * five letters or digits, otherwise the one for the resolved MIME type, or
     * `bin` when neither is known.
     */
    internal fun extensionOf(context: Context, uri: Uri): String {
        // An extension is taken from the name after its last dot, so `archive.tar.gz` yields `gz`.
        val fromName = displayName(context, uri)?.substringAfterLast('.', "").orEmpty()
        // `clip.mp4` passes, while `notes.backup` (six characters) or a suffix with symbols falls
        // through to the MIME-based lookup.
        if (fromName.length in 1..5 && fromName.all { it.isLetterOrDigit() }) return fromName
        return mimeOf(context, uri)
            ?.let(MimeTypeMap.getSingleton()::getExtensionFromMimeType)
            ?: "bin"
    }

    /**
     * The display name of [uri] as reported by its provider, or null when it
     * cannot be queried.
     */
    fun displayName(context: Context, uri: Uri): String? = runCatching {
        // A null cursor, an empty cursor or any thrown exception all end in null, and `use` closes
        // the cursor.
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /**
     * Copy [uri] into the cache `capture/` dir, failing when it is larger
     * than [maxBytes].
     */
    suspend fun copyToCache(context: Context, uri: Uri, maxBytes: Long = Long.MAX_VALUE): File =
        withContext(Dispatchers.IO) {
            // The destination path is chosen before the source is opened, but no file exists until
            // the output stream opens, so an unavailable source leaves nothing behind.
            val dest = newFile(context, extensionOf(context, uri))
            val input = context.contentResolver.openInputStream(uri)
                ?: error("Picked file is no longer available")
            var copied = 0L
            try {
                input.use { source ->
                    dest.outputStream().use { target ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Cancellation is checked once per buffer, and the resulting exception
                            // reaches the catch below so the partial file is removed.
                            coroutineContext.ensureActive()
                            val read = source.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The limit is checked before writing the chunk that crosses it: with
                            // `maxBytes` 10000 and 8192-byte reads, the second read reaches 16384
                            // and throws without being written.
                            if (copied > maxBytes) error("Picked file exceeds this account file-size limit")
                            target.write(buffer, 0, read)
                        }
                    }
                }
                dest
            } catch (error: Throwable) {
                // Any failure, cancellation included, deletes the partial file before rethrowing.
                dest.delete()
                throw error
            }
        }

    // --- delivered-media export ------------------------------------------

    /**
     * Open [url] for reading: http(s) urls go through the media client for
     * [owner], anything else through a plain [URL] connection.
     */
    private suspend inline fun <T> readMedia(
        context: Context,
        url: String,
        owner: AccountRequest,
        block: suspend (stream: InputStream, contentType: String?, contentLength: Long) -> T,
    ): T {
        // Only http and https strings parse here; other schemes take the `URL` path below.
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl != null) {
            val call = context.mediaCallsFor(owner).newCall(Request.Builder().url(httpUrl).build())
            // The response is closed when `block` returns, so `block` must finish reading the
            // stream inside this call.
            return call.execute().use { response ->
                check(response.isSuccessful) { "Media download failed (HTTP ${response.code})" }
                val body = requireNotNull(response.body)
                // OkHttp reports -1 as the content length when it is unknown.
                block(body.byteStream(), body.contentType()?.toString(), body.contentLength())
            }
        }
        // The connection may also report a null content type or a length of -1.
        val connection = URL(url).openConnection()
        return connection.getInputStream().use { input ->
            block(input, connection.contentType, connection.contentLengthLong)
        }
    }

    /**
     * Save a delivered image/video to the public gallery (`Pictures/WelveTec`
     * or `Movies/WelveTec`) and return its Uri, or null when the download or
     * export fails. The temporary `is_pending` row is removed on failure,
     * cancellation or incomplete download.
     */
    suspend fun saveToGallery(
        context: Context,
        absoluteUrl: String,
        isVideo: Boolean,
        onProgress: suspend (Float?) -> Unit = {},
    ): Uri? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        var item: Uri? = null
        // Stays false until the row is published; the finally block uses it to decide whether to
        // delete the row.
        var completed = false
        try {
            // The same `owner` is checked again with `requireCurrent` before the row is made
            // visible.
            val owner = AccountRequests.capture()
            readMedia(context, absoluteUrl, owner) { input, rawType, length ->
                val prefix = if (isVideo) "video/" else "image/"
                // `Image/PNG; charset=x` becomes `image/png`, but a type that does not match the
                // requested kind, such as `image/png` for a video, falls back to the default.
                val mime = rawType
                    ?.substringBefore(';')
                    ?.lowercase()
                    ?.takeIf { it.startsWith(prefix) }
                    ?: if (isVideo) "video/mp4" else "image/jpeg"
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    ?: if (isVideo) "mp4" else "jpg"
                val collection = if (isVideo) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val target = resolver.insert(
                    collection,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "welvetec-${UUID.randomUUID()}.$ext")
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            "${if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES}/WelveTec",
                        )
                        // Keeps the row pending until it is cleared after a complete copy.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    },
                ) ?: error("gallery insert refused")
                // Recorded at once so that any later failure lets the finally block remove the
                // row.
                item = target
                // A missing or non-positive length makes progress indeterminate, which is
                // signalled with null.
                val total = length.takeIf { it > 0 }
                onProgress(if (total == null) null else 0f)
                (resolver.openOutputStream(target) ?: error("no output stream")).use { destination ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    var lastPct = 0
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        destination.write(buffer, 0, read)
                        copied += read
                        total?.let {
                            val progress = (copied.toDouble() / it.toDouble())
                                .toFloat().coerceIn(0f, 1f)
                            val percent = (progress * 100).toInt()
                            // Callbacks fire only when the whole percent changes: with a total of
                            // 1,000,000 bytes, 8192 copied bytes is 0% and sends nothing, and
                            // 16384 is 1% and sends 0.016384.
                            if (percent != lastPct) {
                                lastPct = percent
                                onProgress(progress)
                            }
                        }
                    }
                    // An empty download, or one whose size differs from the declared length, fails
                    // here and its row is deleted.
                    check(copied > 0 && (total == null || copied == total)) { "incomplete media download" }
                }
                coroutineContext.ensureActive()
                AccountRequests.requireCurrent(owner)
                // Publishing must change at least one row; otherwise the check throws, and the
                // method returns null after deleting the row.
                check(
                    resolver.update(
                        target,
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                        null,
                        null,
                    ) > 0
                )
                completed = true
                onProgress(1f)
                target
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than turned into null, but the finally block still
            // removes the pending row.
            throw cancelled
        } catch (error: Exception) {
            null
        } finally {
            // Errors from the delete are swallowed, so cleanup never replaces the original
            // outcome.
            if (!completed) item?.let { runCatching { resolver.delete(it, null, null) } }
        }
    }
}
