/*
 * Turns a picked image into a wallpaper JPEG on the IO dispatcher. It checks the MIME type, copies
 * the image into cache, decodes it downscaled and re-encodes it at quality 85. The cache copy is
 * always deleted, and the output file is deleted on any failure.
 */
package ru.welvetec.android.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.welvetec.android.ui.media.MediaFiles

object PhotoWallpaperFiles {
    private const val MAX_SOURCE_BYTES = 15L * 1024L * 1024L
    private const val MAX_RESULT_BYTES = 3L * 1024L * 1024L

    suspend fun prepare(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val mime = MediaFiles.mimeOf(context, uri)
        require(mime in setOf("image/jpeg", "image/png", "image/webp")) { "wallpaper_format" }
        val source =
            checkNotNull(MediaFiles.copyToCache(context, uri)) { "Wallpaper could not be read" }
        val result = File(MediaFiles.captureDir(context), "wallpaper-${UUID.randomUUID()}.jpg")
        try {
            // Size is checked only after copying, so an oversized source is copied first, then
            // rejected and removed in finally.
            require(source.length() <= MAX_SOURCE_BYTES) { "wallpaper_size" }
            val bitmap =
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // Downscale so the longer side is at most 1600 px
                    val scale = (1600.0 / maxOf(info.size.width, info.size.height)).coerceAtMost(1.0)
                    // For example, 4000×3000 gives scale 0.4 and a 1600×1200 target. Smaller
                    // images keep their size, and each side stays at least 1 px.
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt().coerceAtLeast(1),
                        (info.size.height * scale).toInt().coerceAtLeast(1)
                    )
                }
            try {
                result.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                }
            } finally {
                bitmap.recycle()
            }
            // The 3 MiB limit applies to the written file, so an oversized result is thrown here
            // and deleted by the catch below.
            check(result.length() <= MAX_RESULT_BYTES) { "wallpaper_size" }
            result
        } catch (error: Exception) {
            result.delete()
            throw error
        } finally {
            source.delete()
        }
    }
}
