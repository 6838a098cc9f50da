/*
 * Stores one user's profile, presence and block flags in each direction as a Room row in the users
 * table.
 */
package ru.welvetec.core.database

import androidx.room.Entity

/**
 * The composite key lets the same user id appear once per account.
 */
@Entity(tableName = "users", primaryKeys = ["accountId", "id"])
data class UserEntity(
    val accountId: String,
    val id: String,
    val username: String,
    val displayName: String?,
    val email: String?,
    val bio: String?,
    val avatarUrl: String?,
    val isOnline: Boolean,
    val lastSeen: String?,
    val birthday: String?,
    val createdAt: String?,
    val blockedByMe: Boolean,
    val blockedMe: Boolean
)
