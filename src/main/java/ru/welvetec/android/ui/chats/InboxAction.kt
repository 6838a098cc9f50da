package ru.welvetec.android.ui.chats

import ru.welvetec.core.data.ChatListItem

/** Действие, применяемое сразу к группе чатов. */
enum class InboxAction {
    /** Отметить чаты с непрочитанными сообщениями как прочитанные. */
    MarkRead,

    /** Скрыть чаты в экран «Архив». */
    Archive,

    /** Вернуть чаты из «Архива». */
    Unarchive,

    /** Удалить чаты. */
    Delete,
    ;

    /** Подходит ли действие конкретному чату (уже-прочитанный, уже-архивный). */
    fun accepts(chat: ChatListItem): Boolean =
        when (this) {
            // Archive and Unarchive accept disjoint sets by the archived flag; MarkRead ignores
            // archiving.
            MarkRead -> chat.unreadCount > 0
            Archive -> !chat.archived
            Unarchive -> chat.archived
            // Any chat of the list can be deleted.
            Delete -> true
        }
}
