package ru.welvetec.android.ui.favourites

/** The chat id of "Избранное", or null while it is unresolved or could not be loaded. */
data class SavedChatState(
    val chatId: String? = null,
    val loading: Boolean = true,
)
