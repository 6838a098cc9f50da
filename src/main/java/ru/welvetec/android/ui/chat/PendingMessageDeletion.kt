/*
 * Describes a batch of messages queued for deletion with a countdown, and checks whether the batch
 * belongs to a given owner, epoch and chat.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.MessageDeleteScope

internal data class PendingMessageDeletion(
    val ids: Set<String>,
    val scope: MessageDeleteScope,
    val owner: String,
    val epoch: Long,
    val chatId: String,
    val secondsLeft: Int = 10,
) {
    /**
     * All three fields must be equal; a null owner never matches, because the stored owner cannot
     * be null.
     */
    fun matches(owner: String?, epoch: Long, chatId: String): Boolean =
        this.owner == owner && this.epoch == epoch && this.chatId == chatId
}
