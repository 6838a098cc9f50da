/*
 * Turns an incoming send intent into shared text plus content URIs, or null when the intent is
 * unusable.
 */
package ru.welvetec.android.ui.share

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import ru.welvetec.android.BuildConfig

data class SharedContent(
    val text: String,
    val files: List<Uri>
) {
    companion object {
        private const val MAX_SHARED_FILES = 20

        /**
         * Any exception thrown while reading the intent is caught by runCatching and also yields
         * null.
         */
        fun from(intent: Intent): SharedContent? = runCatching {
            if (
                intent.action != Intent.ACTION_SEND &&
                intent.action != Intent.ACTION_SEND_MULTIPLE
            ) {
                return@runCatching null
            }
            val clipData = intent.clipData
            // Checking the clip count before reading items rejects oversized clip data early; 21
            // items gives null.
            if ((clipData?.itemCount ?: 0) > MAX_SHARED_FILES) return@runCatching null
            val stream = when (intent.action) {
                Intent.ACTION_SEND -> listOfNotNull(
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                )
                else -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            }.orEmpty()
            // Clip URIs are merged with EXTRA_STREAM, and distinct drops a URI sent both ways, so
            // the cap counts it once.
            val clips = (0 until (clipData?.itemCount ?: 0)).mapNotNull { clipData?.getItemAt(it)?.uri }
            val files = (stream + clips).distinct()
            val ownProvider = "${BuildConfig.APPLICATION_ID}.fileprovider"
            // Only content URIs with an authority other than our own file provider are accepted
            if (
                files.size > MAX_SHARED_FILES ||
                files.any { uri ->
                    uri.scheme != ContentResolver.SCHEME_CONTENT ||
                        uri.authority.isNullOrEmpty() ||
                        uri.authority?.substringAfterLast('@') == ownProvider
                }
            ) return@runCatching null
            // Text falls back from EXTRA_TEXT to the first clip item's text, then to an empty
            // string.
            val text = intent
                .getCharSequenceExtra(Intent.EXTRA_TEXT)
                ?: clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
                ?: ""
            // Whitespace-only text with no files gives null.
            SharedContent(text.toString(), files).takeIf { it.text.isNotBlank() || it.files.isNotEmpty() }
        }.getOrNull()
    }
}
