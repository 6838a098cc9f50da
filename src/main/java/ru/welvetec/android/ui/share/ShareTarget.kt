/*
 * Wraps a chat with a display name, optional peer and saved flag for search matching.
 */
package ru.welvetec.android.ui.share

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User

internal data class ShareTarget(
    val chat: ChatSummary,
    val name: String,
    val peer: User?,
    val saved: Boolean
) {
    fun matches(query: String): Boolean =
        name.contains(query, ignoreCase = true) ||
            peer?.username?.let { username ->
                val needle = query.removePrefix("@")
                // A bare "@" query leaves an empty needle, so it can then match by name only.
                needle.isNotEmpty() && username.contains(needle, ignoreCase = true)
            } == true
}
