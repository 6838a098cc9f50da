package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take these defaults.
 */
@Serializable
data class ChatSummary(
    val id: String,
    val isGroup: Boolean = false,
    val name: String? = null,
    val type: String = "direct",
    val description: String? = null,
    val avatarUrl: String? = null,
    val myRole: String = "member",
    val members: List<User> = emptyList(),
    val lastMessage: Message? = null,
    val reads: List<ChatReadState> = emptyList(),
    val archived: Boolean = false,
    val muted: Boolean = false,
    val muteUntil: String? = null,
    val mentionsOnly: Boolean = false,
    val showPreview: Boolean = true,
    /** The server's capability flags for the account in this chat, e.g. "inviteMembers", "moderateVoice". */
    val myPerms: Map<String, Boolean>? = null,
) {
    /** A direct chat whose only member is the account itself. */
    fun isSelfChat(selfId: String): Boolean =
        !isGroup && members.isNotEmpty() && members.all { it.id == selfId }

    /** A group shows its name; a direct chat shows the other member's name. */
    fun titleFor(selfId: String): String = when {
        isGroup -> name.orEmpty()
        else -> (members.firstOrNull { it.id != selfId } ?: members.firstOrNull())?.bestName
            ?: name.orEmpty()
    }
}
