package ru.welvetec.android.ui.chats

import ru.welvetec.core.model.User

/** Searches users for the cleaned query through the users API. */
private suspend fun ChatListViewModel.searchUsers(clean: String): List<User> =
    usersApi.search(clean)
