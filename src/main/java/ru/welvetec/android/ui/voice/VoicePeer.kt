package ru.welvetec.android.ui.voice

/** Пир в звонке/голосовой комнате. */
data class VoicePeer(
  val socketId: String,
  val userId: String
)
