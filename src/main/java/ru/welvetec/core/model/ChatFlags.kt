package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * Клиентские пометки чатов — pinned / archived / muted.
 */
@Serializable
data class ChatFlags(
    /** Закреплённые чаты. */
    val pinned: List<String> = emptyList(),
    /** Архивные чаты. */
    val archived: List<String> = emptyList(),
    /** chatId → момент, до которого чат заглушён. 0 = навсегда. */
    val muted: Map<String, Long> = emptyMap(),
) {
    companion object {
        const val KEY_PINNED = "mw-pinned-chats"
        const val KEY_ARCHIVED = "mw-archived-chats"
        const val KEY_MUTED = "mw-muted-chats"
    }

    /** Заглушён ли чат на текущий момент. 0 — навсегда. */
    fun isMuted(chatId: String, now: Long): Boolean {
        val until = muted[chatId] ?: return false
        // A missing entry means not muted. 0 mutes with no end; otherwise the chat stops being
        // muted once now reaches until, as the check is strictly greater.
        return until == 0L || until > now
    }
}
