/*
 * Turns message text that starts with an "mw:" prefix into typed cards: voice invites, contacts,
 * stickers and notes. Each parser first checks its own prefix and returns null when the prefix or
 * the payload does not fit. The voice-invite and sticker parsers run inside runCatching, so JSON
 * or decoding exceptions also end as null.
 */
package ru.welvetec.android.ui.chat

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MessageCards {
    fun canForward(content: String): Boolean {
        // A forwarded message is unwrapped first, so a voice invite stays unforwardable even
        // inside a forward; when ForwardCodec.body gives null, the raw content is checked.
        val body = ForwardCodec.body(content) ?: content
        return !body.startsWith("mw:voiceinvite:")
    }

    data class VoiceInvite(
        val chatId: String,
        val channelId: String,
        val channelName: String,
        val groupName: String?,
    )

    fun voiceInvite(content: String): VoiceInvite? {
        if (!content.startsWith("mw:voiceinvite:")) return null
        return runCatching {
            val json = kotlinx.serialization.json.Json.parseToJsonElement(content.removePrefix("mw:voiceinvite:").trim()).jsonObject
            // Only JSON string values count; numbers, booleans and null are rejected.
            fun string(key: String): String? =
                json[key]?.jsonPrimitive?.takeIf { it.isString }?.content
            fun safe(key: String): String? {
                val value = string(key) ?: return null
                // Ids must be 1 to 128 letters, digits, underscores or hyphens; "room-7" passes,
                // "room 7" fails.
                if (!value.matches(Regex("[a-zA-Z0-9_-]{1,128}"))) return null
                return value
            }
            val chat = safe("chatId") ?: return null
            val channel = safe("channelId") ?: return null
            val roomLabel = string("channelName") ?: return null
            if (roomLabel.isBlank() || roomLabel.length > 128) return null
            // groupName may be absent, but a present key must hold a string: a number or JSON null
            // rejects the whole invite.
            val group = if (json.containsKey("groupName")) string("groupName") ?: return null else null
            if ((group?.length ?: 0) > 128) return null
            VoiceInvite(chat, channel, roomLabel, group)
        }.getOrNull()
    }

    data class Contact(
        val userId: String,
        val displayName: String,
        val username: String,
        val profileColor: String?,
    )

    fun contact(content: String): Contact? {
        if (!content.startsWith("mw:contact:")) return null
        val lines = content.split('\n').map { it.trim() }
        /**
         * split always yields at least one element, so lines[0] exists; missing name or username
         * lines become empty strings.
         */
        val userId = lines[0].removePrefix("mw:contact:")
        if (userId.isBlank()) return null
        return Contact(userId, lines.getOrNull(1) ?: "", lines.getOrNull(2) ?: "", lines.getOrNull(3)?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) })
    }

    data class Sticker(
        val url: String,
        val emoji: String?,
    )

    fun sticker(content: String): Sticker? {
        if (!content.startsWith("mw:sticker:")) return null
        return runCatching {
            // A literal "+" is escaped before decoding so URLDecoder does not turn it into a
            // space.
            val encoded = content
                .removePrefix("mw:sticker:")
                .replace("+", "%2B")
            val raw = java.net.URLDecoder.decode(encoded, "UTF-8")
            val payload = kotlinx.serialization.json.Json.parseToJsonElement(raw).jsonObject
            val url = payload["url"]?.jsonPrimitive?.content ?: return null
            if (url.isBlank()) return null
            Sticker(url, payload["emoji"]?.jsonPrimitive?.content)
        }.getOrNull()
    }

    fun note(content: String): String? = when {
        // A header counts only when it stands alone or is followed by a newline, so "mw:note:x" is
        // not a note.
        content == "mw:cardnote!:" || content.startsWith("mw:cardnote!:\n") ->
            content.removePrefix("mw:cardnote!:").removePrefix("\n")
        content == "mw:cardnote:" || content.startsWith("mw:cardnote:\n") ->
            content.removePrefix("mw:cardnote:").removePrefix("\n")
        // A leading "mw:meta:" line is dropped: "mw:note:\nmw:meta:a\nhi" gives "hi", and a meta
        // line with no newline gives "".
        content == "mw:note:" || content.startsWith("mw:note:\n") -> content
            .removePrefix("mw:note:")
            .removePrefix("\n")
            .let { body ->
                if (body.startsWith("mw:meta:")) body.substringAfter('\n', "") else body
            }
        else -> null
    }
}
