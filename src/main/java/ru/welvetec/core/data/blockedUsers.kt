package ru.welvetec.core.data

import ru.welvetec.core.model.User
import ru.welvetec.core.network.auth.withAccount

/**
 * Collects every page into one list. Each request runs under withAccount with the same owner and
 * epoch.
 */
internal suspend fun SettingsRepository.blockedUsers(owner: String, epoch: Long): List<User> {
    val result = mutableListOf<User>()
    var page = 1
    // Keep requesting pages until the server reports there are no more.
    while (true) {
        val response = withAccount(owner, epoch) { fetchBlockedUsersPage(page) }
        // Every entry comes from the blocked list, so blockedByMe is always true.
        result += response.items.map {
            User(
                id = it.id,
                username = it.username,
                displayName = it.displayName,
                avatarUrl = it.avatarUrl,
                blockedByMe = true,
            )
        }
        if (!response.hasMore) return result
        page++
    }
}
