/*
 * Data class whose value equality identifies a session by owner, epochs and channel.
 */
package ru.welvetec.android.ui.voice

data class VoiceSessionKey(val owner: String, val accountEpoch: Long, val sessionEpoch: Long, val channelId: String)
