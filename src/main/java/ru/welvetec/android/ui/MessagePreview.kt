/*
 * Turns a chat message into a preview label and finds the media it shows. label tries, in priority
 * order, card formats on the forward-unwrapped body, then media found by media(message), then call
 * notices, then known content prefixes, and falls back to the text itself. media(message) first
 * parses the content with media(content), which accepts only relative upload paths or https URLs
 * that pass the media checks, and otherwise takes the first attachment with a URL. kindOf and
 * mediaKind pick the kind, and resFor maps a kind to a string resource.
 */
package ru.welvetec.android.ui

import androidx.annotation.StringRes
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.welvetec.android.R
import ru.welvetec.android.ui.chat.CallNotice
import ru.welvetec.android.ui.chat.ForwardCodec
import ru.welvetec.android.ui.chat.MessageCards
import ru.welvetec.core.model.Attachment
import ru.welvetec.core.model.Message
import ru.welvetec.core.network.WelveTecEndpoints

/** Builds chat-list previews and media info for messages. */
object MessagePreview {
    /**
     * Either a string resource id or literal text; both carry the decoded media when one was
     * found, so callers get the text and the media from one call.
     */
    sealed interface Label {
        /** The media the preview refers to, if any. */
        val media: Media?

        data class Res(
            val id: Int,
            override val media: Media? = null,
        ) : Label

        data class Text(
            val value: String,
            override val media: Media? = null,
        ) : Label
    }

    enum class Kind { Circle, Video, Image, Audio, File }

    data class Media(
        val url: String,
        val caption: String,
        val kind: Kind,
    )

    /** Message content → a typed label ready to resolve against string resources. */
    fun label(
        message: Message?,
        singleLine: Boolean = true,
    ): Label {
        /**
         * A null message gives an empty text label rather than failing.
         */
        message ?: return Label.Text("")
        val raw = message.content.trim()
        // Cards inside a forwarded message are recognised by its inner body.
        val inner = ForwardCodec.body(raw) ?: raw
        /**
         * Card checks run first and on the unwrapped body, so a forwarded contact, sticker or
         * voice invite previews as that card rather than as a forward.
         */
        when {
            MessageCards.voiceInvite(inner) != null -> return Label.Res(R.string.chat_voice_invite)
            MessageCards.contact(inner) != null -> return Label.Res(R.string.preview_contact)
            MessageCards.sticker(inner) != null -> return Label.Res(R.string.preview_sticker)
        }
        val decoded = media(message)
        if (decoded != null) {
            // A caption under the media URL wins over the generic kind label; e.g.
            // "/media/a.jpg\nLook" gives Text("Look") with Image media, while "/media/a.jpg" alone
            // gives the photo resource.
            return if (decoded.caption.isNotEmpty()) {
                Label.Text(decoded.caption, media = decoded)
            } else {
                Label.Res(resFor(decoded.kind), media = decoded)
            }
        }
        /**
         * Call notices are parsed from raw, not the unwrapped body, and only after media, so
         * content that decodes as media never reaches this check.
         */
        CallNotice.parse(raw)?.let { return Label.Res(it.titleRes) }
        /**
         * Card prefixes are tested on the unwrapped body, the others on raw; the note checks come
         * before the forward check, and plain text has newlines turned into spaces when singleLine
         * is set.
         */
        return when {
            inner.startsWith("mw:contact:") -> Label.Res(R.string.preview_contact)
            inner.startsWith("mw:sticker:") -> Label.Res(R.string.preview_sticker)
            inner.startsWith("mw:voiceinvite:") -> Label.Res(R.string.chat_voice_invite)
            raw.startsWith(NOTE_PREFIX) -> Label.Res(R.string.preview_note)
            raw.startsWith(CARD_NOTE_PREFIX) -> Label.Res(R.string.preview_note)
            raw.startsWith(FORWARD_PREFIX) -> Label.Res(R.string.preview_forwarded)
            raw.startsWith(MUSIC_PREFIX) -> Label.Res(R.string.preview_music)
            else -> Label.Text(if (singleLine) raw.replace("\n", " ") else raw)
        }
    }

    /**
     * Media shown by a message: the media URL in its content, otherwise its first attachment
     * that has a URL.
     */
    fun media(message: Message): Media? {
        // The URL in the content takes priority; attachments are only used to refine a File kind
        // or when the content holds no media URL.
        val decoded = media(message.content)
        if (decoded != null) {
            // A URL without a recognisable kind takes it from the matching attachment's MIME type.
            if (decoded.kind != Kind.File) return decoded
            val attached =
                message.attachments.find {
                    // Both sides go through absolute, so a relative content path still matches the
                    // attachment's URL in whatever form it is stored.
                    WelveTecEndpoints.absolute(it.url) == WelveTecEndpoints.absolute(decoded.url)
                }
            // E.g. content "/media/abc" has no extension, so kindOf gives File; an attachment at
            // the same URL with MIME type "video/mp4" makes it Video.
            return if (attached != null) decoded.copy(kind = mediaKind(attached)) else decoded
        }
        // With no media URL in the content, the whole content (unwrapped if forwarded) becomes the
        // caption of the first attachment with a non-blank URL; with no such attachment the result
        // is null.
        val attachment = message.attachments.find { it.url.isNotBlank() } ?: return null
        return Media(
            attachment.url,
            ForwardCodec.body(message.content) ?: message.content,
            mediaKind(attachment),
        )
    }

    // When the URL gives no kind, detect it from the MIME type or the attachment type.
    private fun mediaKind(attachment: Attachment): Kind =
        kindOf(attachment.url).let { structural ->
            if (structural != Kind.File) {
                structural
            } else {
                // mimeType is tried before type, and the first usable one wins; e.g. "Image/PNG"
                // gives Image, while "application/pdf" falls through to File.
                sequenceOf(attachment.mimeType, attachment.type)
                    .filterNotNull()
                    // Only the top-level type before '/' counts.
                    .map { it.substringBefore('/').trim().lowercase() }
                    .firstNotNullOfOrNull {
                        when (it) {
                            "video" -> Kind.Video
                            "image" -> Kind.Image
                            "audio" -> Kind.Audio
                            else -> null
                        }
                    }
                    ?: Kind.File
            }
        }

    fun media(content: String): Media? {
        // A forwarded message wraps its body; unwrap it so forwarded media resolves too.
        val cleaned = ForwardCodec.body(content) ?: content
        // The first line is the URL and everything after the first newline is the caption; with no
        // newline the caption is empty.
        val blob = cleaned.substringBefore('\n').trim()
        val caption = cleaned.substringAfter('\n', "").trim()
        // Relative upload paths resolve against the app host; other URLs must be https.
        val absolute =
            when {
                blob.startsWith("/api/media/file/") || blob.startsWith("/media/") ->
                    WelveTecEndpoints.absolute(blob)
                // The scheme check ignores case; http and every other form return null.
                blob.startsWith("https://", ignoreCase = true) -> blob
                else -> return null
            }
        // The parsed URL must pass the origin check and end in a non-blank segment, so a bare
        // "/media/" is rejected.
        val url = absolute.toHttpUrlOrNull() ?: return null
        if (!WelveTecEndpoints.isMediaOrigin(url)) return null
        if (url.pathSegments.last().isBlank()) return null
        // An absolute https URL under /api/media/file/ is accepted only through
        // canonicalMediaFile; the direct path test applies only when the content was the relative
        // /api/ form.
        val resolvesToMedia =
            url.encodedPath.startsWith("/media/") ||
                (
                    url.encodedPath.startsWith("/api/media/file/") &&
                        blob.startsWith("/api/")
                ) ||
                WelveTecEndpoints.canonicalMediaFile(url) != null
        if (!resolvesToMedia) return null
        // The original blob is kept as the URL, relative or absolute, not the expanded https form.
        return Media(blob, caption, kindOf(blob))
    }

    /**
     * Classifies a media URL by its query flags (`circle=1`, `voice=1`), then by its file
     * extension; anything else is [Kind.File].
     */
    fun kindOf(url: String): Kind {
        // The fragment is dropped first; e.g. "/media/x.ogg?circle=1#t" gives params "circle=1"
        // and ext "ogg".
        val noFragment = url.substringBefore('#')
        val params = noFragment.substringAfter('?', "")
        // Only the last path segment is used, so dots in directories don't count; no dot gives an
        // empty ext, which ends as File.
        val ext =
            noFragment
                .substringBefore('?')
                .substringAfterLast('/')
                .substringAfterLast('.', "")
                .lowercase()
        // Order settles overlaps: circle beats all, and voice or an audio extension beats image
        // and video, so "x.mp4?voice=1" is Audio, while "x.ogg" is Video because ogg is in the
        // video set.
        return when {
            CIRCLE.containsMatchIn(params) -> Kind.Circle
            VOICE.containsMatchIn(params) || ext in AUDIO_EXT -> Kind.Audio
            ext in IMAGE_EXT -> Kind.Image
            ext in VIDEO_EXT -> Kind.Video
            else -> Kind.File
        }
    }

    /** Matches a whole query pair only, delimited by the start, the end or `&`. */
    private val CIRCLE = Regex("""(?:^|&)circle=1(?:&|$)""")
    /**
     * Like CIRCLE, "voice=10" or "xvoice=1" do not match.
     */
    private val VOICE = Regex("""(?:^|&)voice=1(?:&|$)""")

    private val AUDIO_EXT =
        setOf("mp3", "m4a", "aac", "wav", "flac", "oga", "opus", "weba")

    private val IMAGE_EXT =
        setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "heic", "heif")

    private val VIDEO_EXT = setOf("mp4", "webm", "mov", "m4v", "ogg", "ogv", "3gp", "mkv")

    private const val FORWARD_PREFIX = "mw:fwd:"
    private const val NOTE_PREFIX = "mw:note:"
    private const val CARD_NOTE_PREFIX = "mw:cardnote"
    private const val MUSIC_PREFIX = "mw:music:"

    @StringRes
    internal fun resFor(kind: Kind): Int =
        when (kind) {
            Kind.Circle -> R.string.preview_circle
            Kind.Video -> R.string.preview_video
            Kind.Image -> R.string.preview_photo
            // Every audio kind uses the voice string, not only voice-flagged URLs.
            Kind.Audio -> R.string.preview_voice
            Kind.File -> R.string.preview_file
        }
}
