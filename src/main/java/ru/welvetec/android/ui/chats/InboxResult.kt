package ru.welvetec.android.ui.chats

/**
 * Итог пакетного действия.
 *
 * @property completed успешно обработано чатов.
 * @property failed не удалось обработать.
 */
data class InboxResult(
    val action: InboxAction,
    val completed: Int,
    val failed: Int,
)
