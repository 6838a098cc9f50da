package ru.welvetec.android.ui.media

// Открытый просмотр: список записей и текущая страница в нём.
internal data class OpenedGallery(val entries: List<SharedChatItem>, val page: Int)
