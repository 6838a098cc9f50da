/*
 * Parses a chat message body that starts with the call prefix into a call notice, reading the
 * video, missed and duration values from its colon-separated tokens; titleRes then picks one of
 * four strings from the two flags.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.android.R

data class CallNotice(
    val video: Boolean,
    val missed: Boolean,
    val duration: String?
) {
    val titleRes: Int
        get() = when {
            // Missed is checked before video, so a missed video call gets its own string rather
            // than the plain video one.
            missed && video -> R.string.chat_call_missed_video
            missed -> R.string.chat_call_missed_audio
            video -> R.string.chat_call_video
            else -> R.string.chat_call_audio
        }

    companion object {
        const val PREFIX = "mw:call:"

        fun parse(content: String): CallNotice? {
            val value = content.trim()
            if (!value.startsWith(PREFIX)) return null
            // Empty tokens are dropped. For "mw:call:video:12:05" the parts are [video, 12, 05],
            // so duration becomes "12:05".
            val parts = value.removePrefix(PREFIX).split(':').filter(String::isNotEmpty)
            // First adjacent pair shaped like "<minutes>:<two-digit seconds>"
            val duration = parts
                .windowed(2)
                .firstOrNull { it[0].toIntOrNull() != null && it[1].length == 2 && it[1].toIntOrNull() != null }
                ?.let { "${it[0]}:${it[1]}" }
            return CallNotice(
                video = parts.any { it == "video" },
                missed = parts.any { it == "missed" || it == "declined" || it == "rejected" },
                duration = duration
            )
        }
    }
}
