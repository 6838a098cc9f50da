/*
 * Holds immutable group-screen state; the role and permission flags are recomputed from chat and
 * permissions on every read.
 */
package ru.welvetec.android.ui.group

import ru.welvetec.core.data.GroupRole
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

data class GroupUiState(
    val chat: ChatSummary? = null,
    val members: List<User> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val channelsLoaded: Boolean = false,
    val media: List<Message> = emptyList(),
    val invite: String? = null,
    val selfId: String = "",
    val loading: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val search: List<User> = emptyList(),
    val searching: Boolean = false,
    val permissions: Map<String, Boolean>? = null,
    val mediaLoading: Boolean = false,
    val mediaFailed: Boolean = false
) {
    /**
     * Falls back to "member" when no chat is loaded or it carries no role, so isOwner stays false
     * until a role arrives.
     */
    val myRole: String get() = chat?.myRole ?: "member"
    val isOwner: Boolean get() = myRole == "owner"
    val canManage: Boolean get() = GroupRole.canManage(myRole)
    val hasChannels: Boolean get() = chat?.type == "channels"
    /**
     * True only when permissions have loaded and inviteMembers maps to true; a null map or missing
     * key gives false.
     */
    val canInvite: Boolean get() = permissions?.get("inviteMembers") == true
}
