package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

// Removes the reaction if it is already the user's own, otherwise adds it.
internal suspend fun ChatViewModel.toggleReaction(mine: Boolean, message: Message, emoji: String) {
    val succeeded = if (mine) messages.removeReaction(message.id, emoji)
        else messages.addReaction(message.id, emoji)
    when {
        // A failed add or remove only reports an error; nothing is retried or rolled back.
        !succeeded -> reportMutationError("Не удалось изменить реакцию")
    }
}
