package ru.welvetec.android.ui.chat

/**
 * Геометрия выделенного сообщения: масштаб, смещения и высота меню.
 */
data class MessageFocusGeometry(
    val scale: Float,
    val translationY: Float,
    val menuHeight: Int,
    val translationX: Float = 0f,
)
