/*
 * Joins the given channel of a chat by passing both to the view model.
 */
package ru.welvetec.android.ui.voice

import ru.welvetec.core.model.Channel

private fun VoicePanelJoin(
  chatId: String,
  channel: Channel,
  viewModel: VoiceViewModel,
) {
  viewModel.join(chatId, channel)
}
