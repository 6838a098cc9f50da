/*
 * Binds a message so that a picked emoji toggles that reaction through the view model.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

internal class ToggleReactionAction(private val viewModel: ChatViewModel, private val message: Message) : (String) -> Unit {
    override fun invoke(emoji: String) = viewModel.toggleReaction(message, emoji)
}
