/*
 * Turns chat history into media viewer entries, keeping history order and skipping messages
 * without previewable media.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.media.ViewerItem
import ru.welvetec.core.model.Message

/**
 * Collects the viewable media items from the chat history.
 */
@JvmInline
internal value class GalleryItemsCollector(private val history: List<Message>) {

    fun collect(): List<ViewerItem> = history.mapNotNull { message ->
        val media = MessagePreview.media(message) ?: return@mapNotNull null
        // Only image and video kinds produce entries, and the boolean flag marks video; any other
        // kind is dropped.
        when (media.kind) {
            MessagePreview.Kind.Image -> ViewerItem(media.url, false)
            MessagePreview.Kind.Video -> ViewerItem(media.url, true)
            else -> null
        }
    }
}
