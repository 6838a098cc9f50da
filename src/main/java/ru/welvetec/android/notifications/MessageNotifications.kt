package ru.welvetec.android.notifications

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.time.Instant
import kotlin.text.Regex

private val mentionPattern = Regex("@([A-Za-z0-9_.]{2,32})")
/**
 * A blank username never counts as mentioned; matching ignores case.
 */
internal fun messageMentioned(content: String, username: String) =
    username.isNotBlank() && mentionPattern.findAll(content).any { match -> match.groupValues[1].equals(username, ignoreCase = true) }

/**
 * A mention always passes. Otherwise muted or mentionsOnly blocks, and muteUntil blocks only while
 * it is after now.
 */
internal fun passesNotificationRules(muted: Boolean, muteUntil: Instant?, mentionsOnly: Boolean, mentioned: Boolean, now: Instant = Instant.now()) =
    mentioned || ((!muted && !mentionsOnly) && (muteUntil == null || !muteUntil.isAfter(now)))

internal fun messageNotificationStyle(
    self: Person,
    title: String?,
    previous: Notification?,
    current: NotificationCompat.MessagingStyle.Message,
    readAt: Instant?,
): NotificationCompat.MessagingStyle {
    // A non-null title marks the notification as a group conversation.
    val style = NotificationCompat.MessagingStyle(self).setGroupConversation(title != null)
    if (title != null) style.setConversationTitle(title)
    (previous?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.messages } ?: emptyList())
        .filter { message -> readAt == null || message.timestamp > readAt.toEpochMilli() }.takeLast(PREVIEW_HISTORY_LIMIT - 1).forEach { style.addMessage(it) }
    return style.addMessage(current)
}

/**
 * A malformed timestamp gives null instead of throwing.
 */
private fun String.instant(): Instant? = runCatching { Instant.parse(this) }.getOrNull()
const val OPEN_MESSAGE = "ru.welvetec.android.OPEN_MESSAGE"
const val MESSAGE_CHANNEL = "incoming_messages"
private const val NOTIFICATION_ID = 4201; private const val TAG_PREFIX = "inbox/"; private const val PREVIEW_HISTORY_LIMIT = 5
private const val REPLY = "ru.welvetec.android.MESSAGE_REPLY"; private const val READ = "ru.welvetec.android.MESSAGE_READ"
private const val EXTRA_MESSAGE_ID = "messageId"; private const val REPLY_TEXT = "reply"; private const val EXTRA_HAS_PREVIEW = "hasMessagePreview"
