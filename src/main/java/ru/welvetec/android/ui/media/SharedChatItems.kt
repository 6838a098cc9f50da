/*
 * Collects a chat's shared media, files and http links from its sent messages, de-duplicated by
 * message id and walked newest first. Media from attachments or body text go into one URL-keyed
 * map, and links parsed from the caption go into another. Both maps keep insertion order, so the
 * result lists media, then links, each newest first.
 */
package ru.welvetec.android.ui.media

import java.net.URI
import java.time.Instant

import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.chat.ForwardCodec
import ru.welvetec.android.ui.chat.MessageFormatting
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.safeHttpUrl

fun sharedChatItems(messages: List<Message>): List<SharedChatItem> {
    val media = linkedMapOf<String, SharedChatItem>()
    val links = linkedMapOf<String, SharedChatItem>()

    // The descending sort puts messages whose timestamp fails to parse after all dated ones,
    // because Kotlin orders null below any value.
    messages.asSequence()
        .filter { it.delivery == DeliveryState.Sent }
        .distinctBy { it.id }
        .map { message -> message to runCatching { Instant.parse(message.createdAt) }.getOrNull() }
        .sortedByDescending { (_, whenSent) -> whenSent }
        .forEach { (message, whenSent) ->
            val body = ForwardCodec.body(message.content) ?: message.content
            val textMedia = MessagePreview.media(body)
            // A body starting with "mw:" that yields no media gets an empty caption instead of its
            // raw text.
            val caption = textMedia?.caption ?: if (body.startsWith("mw:")) "" else body

            message.attachments.forEach { attachment ->
                val attachmentMedia = MessagePreview.media(message.copy(content = "", attachments = listOf(attachment)))
                if (attachmentMedia != null) {
                    addMedia(
                        message,
                        caption,
                        whenSent,
                        media,
                        attachmentMedia,
                        title = attachment.name,
                        sizeBytes = attachment.size,
                    )
                }
            }
            textMedia?.let { addMedia(message, caption, whenSent, media, it) }

            if (caption.contains('.')) {
                val formatted = MessageFormatting.parse(caption)
                MessageFormatting.visibleHttpLinks(formatted).forEach { link ->
                    val host = URI(link.target).host.orEmpty().lowercase()
                    val visible = formatted.text.substring(link.start, link.end)
                    val title = when {
                        visible.startsWith("https://", ignoreCase = true) ||
                            visible.startsWith("http://", ignoreCase = true) -> host.ifBlank { visible }
                        else -> visible
                    }
                    // Because messages arrive newest first, putIfAbsent keeps the newest entry for
                    // each target.
                    links.putIfAbsent(
                        link.target,
                        SharedChatItem(message.id, link.target, title, host, whenSent),
                    )
                }
            }
        }

    return media.values.toList() + links.values
}

private fun addMedia(
    message: Message,
    caption: String,
    whenSent: Instant?,
    target: MutableMap<String, SharedChatItem>,
    media: MessagePreview.Media,
    title: String? = null,
    sizeBytes: Long? = null,
) {
    val url = attachmentUrl(media.url) ?: return
    // With no non-blank name, the title is the last path segment, so "/f/report.pdf" gives
    // "report.pdf".
    val displayTitle = title?.takeIf { it.isNotBlank() } ?: URI(url).path.orEmpty().substringAfterLast('/')
    val item = SharedChatItem(
        messageId = message.id,
        url = url,
        title = displayTitle,
        caption = caption,
        whenSent = whenSent,
        kind = media.kind,
        size = sizeBytes,
    )
    val existing = target[url]
    if (existing == null) {
        target[url] = item
    } else if (existing.kind == MessagePreview.Kind.File && item.kind != MessagePreview.Kind.File) {
        target[url] = existing.copy(kind = item.kind, size = existing.size ?: item.size)
    }
}

/**
 * Root-relative paths are made absolute, while protocol-relative "//host" paths pass through
 * unchanged.
 */
private fun attachmentUrl(raw: String): String? =
    safeHttpUrl(if (raw.startsWith("/") && !raw.startsWith("//")) WelveTecEndpoints.absolute(raw) else raw)
