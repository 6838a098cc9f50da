package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take these defaults.
 */
@Serializable
data class User(
    val id: String,
    val username: String = "",
    val displayName: String? = null,
    val email: String? = null,
    val bio: String? = null,
    val avatarUrl: String? = null,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val birthday: String? = null,
    val createdAt: String? = null,
    val blockedByMe: Boolean = false,
    val blockedMe: Boolean = false,
    val profileColor: String? = null,
    val role: String? = null,
) {
    /** The display name when it is not blank, else the username. */
    val bestName: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
