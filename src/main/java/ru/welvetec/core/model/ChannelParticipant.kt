package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * Участник канала с состоянием звука, видео и демонстрации экрана.
 */
@Serializable
public data class ChannelParticipant(
    public val userId: String,
    public val username: String = "",
    public val displayName: String? = null,
    public val avatarUrl: String? = null,
    public val forceMuted: Boolean = false,
    public val muted: Boolean? = null,
    public val screenShare: Boolean = false,
    public val videoOn: Boolean = false,
    public val watching: Boolean = false,
    public val listeningMusic: Boolean = false,
    public val deafened: Boolean = false,
    public val canBeMoved: Boolean = false,
) {
    // Отображаемое имя, если оно задано и не пустое, иначе username.
    public val bestName: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
