package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * One page of the account's blocked users; hasMore tells whether a next page exists.
 */
@Serializable
data class BlockedUsersPage(
    val items: List<BlockedUser> = emptyList(),
    val hasMore: Boolean = false,
)

@Serializable
data class BlockedUser(
    val id: String,
    val username: String = "",
    val displayName: String? = null,
    val avatarUrl: String? = null,
)
