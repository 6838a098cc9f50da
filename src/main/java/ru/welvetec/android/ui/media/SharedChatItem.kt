package ru.welvetec.android.ui.media

import java.time.Instant

import ru.welvetec.android.ui.MessagePreview

/** A single shareable thing sent in a chat: media, a file, or a link. */
data class SharedChatItem(
    val messageId: String,
    val url: String,
    val title: String,
    val caption: String,
    val whenSent: Instant?,
    val kind: MessagePreview.Kind? = null,
    val size: Long? = null,
) {
    /**
     * Items without a kind are links. Because this `when` has no else branch, adding a new Kind
     * value fails to compile until it is mapped here.
     */
    val category: SharedCategory
        get() = when (kind) {
            null -> SharedCategory.Links
            MessagePreview.Kind.Image, MessagePreview.Kind.Video, MessagePreview.Kind.Circle -> SharedCategory.Media
            MessagePreview.Kind.Audio, MessagePreview.Kind.File -> SharedCategory.Files
        }

    /**
     * Circle counts as video, matching its Media grouping above.
     */
    val isVideo: Boolean
        get() = kind == MessagePreview.Kind.Video || kind == MessagePreview.Kind.Circle

    /** Case-insensitive substring match over title, caption and url. */
    fun matches(query: String): Boolean =
        title.contains(query, ignoreCase = true) ||
            caption.contains(query, ignoreCase = true) ||
            url.contains(query, ignoreCase = true)
}
