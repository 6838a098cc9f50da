/*
 * Suspends until the lifecycle is resumed, then joins the given channel for the chat.
 */
package ru.welvetec.android.ui.voice

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import ru.welvetec.core.model.Channel

private suspend fun joinVoiceWhenResumed(
  lifecycle: Lifecycle,
  model: VoiceViewModel,
  chatId: String,
  channel: Channel
) {
  lifecycle.withResumed {
    model.join(chatId, channel)
  }
}
