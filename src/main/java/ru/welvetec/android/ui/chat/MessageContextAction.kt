package ru.welvetec.android.ui.chat

/** Пункт контекстного меню сообщения. */
data class MessageContextAction(
    val label: Int,
    val icon: Int? = null,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
