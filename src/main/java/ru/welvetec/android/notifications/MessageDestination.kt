/*
 * Encodes owner, chat and message ids into a private-scheme URI for notification intents, and
 * parses it back. uri makes the intent action the first path segment. from rejects the URI when
 * that segment differs from the action the intent arrives with, or when any id is empty or over
 * 200 characters.
 */
package ru.welvetec.android.notifications

import android.content.Intent
import android.net.Uri

data class MessageDestination(val owner: String, val chatId: String, val messageId: String) {
    fun uri(action: String): Uri = Uri.Builder().scheme("welvetec-inbox").authority("message")
        .appendPath(action).appendPath(owner).appendPath(chatId).appendPath(messageId).build()

    companion object {
        fun from(intent: Intent): MessageDestination? {
            val uri = intent.data ?: return null
            if (uri.scheme != "welvetec-inbox" || uri.host != "message") return null
            val parts = uri.pathSegments
            // Path is action/owner/chatId/messageId; the action must match the intent's.
            if (parts.size != 4 || parts[0] != intent.action || parts.drop(1).any { it.length !in 1..200 }) return null
            return MessageDestination(parts[1], parts[2], parts[3])
        }
    }
}
