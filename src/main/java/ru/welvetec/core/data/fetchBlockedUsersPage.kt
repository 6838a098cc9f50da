/*
 * Requests one page of blocked users from usersApi, always passing 100 alongside the page number.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.BlockedUsersPage

internal suspend fun SettingsRepository.fetchBlockedUsersPage(page: Int): BlockedUsersPage =
    usersApi.blocked(page, 100)
