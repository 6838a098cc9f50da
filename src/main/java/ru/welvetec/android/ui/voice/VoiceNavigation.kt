/*
 * Turns an OPEN_VOICE intent into a validated request that is published through a state flow.
 * offer silently ignores malformed intents and overwrites any pending request, while consumers
 * observe request and call clear once they have handled it.
 */
package ru.welvetec.android.ui.voice

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the latest pending OPEN_VOICE request taken from an intent. */
object VoiceNavigation {
    const val ACTION_OPEN_VOICE = "ru.welvetec.android.OPEN_VOICE"
    const val CHAT_ID = "voice.chatId"
    const val CHANNEL_ID = "voice.channelId"
    const val OWNER = "voice.owner"
    const val ACCOUNT_EPOCH = "voice.accountEpoch"

    private val pending = MutableStateFlow<VoiceOpenRequest?>(null)
    val request: StateFlow<VoiceOpenRequest?> = pending.asStateFlow()

    fun offer(intent: Intent?) {
        if (intent?.action != ACTION_OPEN_VOICE) return
        val chat = intent.getStringExtra(CHAT_ID)?.takeIf(String::isNotBlank)
            ?: return
        val channel = intent.getStringExtra(CHANNEL_ID)?.takeIf(String::isNotBlank)
            ?: return
        val owner = intent.getStringExtra(OWNER)?.takeIf(String::isNotBlank)
            ?: return
        // A missing extra yields the -1 default, so the check below rejects both absent and
        // negative epochs.
        val epoch = intent.getLongExtra(ACCOUNT_EPOCH, -1L)
        if (epoch < 0L) return
        pending.value = VoiceOpenRequest(chat, channel, owner, epoch)
    }

    /** Clear only the exactly handled request, preserving a newer one. */
    fun clear(request: VoiceOpenRequest) {
        // compareAndSet matches by data-class equality, so an identical request offered again is
        // cleared as well.
        pending.compareAndSet(request, null)
    }
}
