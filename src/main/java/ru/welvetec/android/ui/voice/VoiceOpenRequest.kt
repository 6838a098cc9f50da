package ru.welvetec.android.ui.voice

/** A validated OPEN_VOICE request. */
data class VoiceOpenRequest(
    val chatId: String,
    val channelId: String,
    val owner: String,
    val accountEpoch: Long,
)
