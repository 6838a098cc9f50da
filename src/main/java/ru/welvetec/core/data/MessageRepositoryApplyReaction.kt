/*
 * Adds or removes an emoji reaction on a message through messagesApi and returns the reaction list
 * the API sends back.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.Reaction
import ru.welvetec.core.network.api.ReactionRequest

internal suspend fun MessageRepository.applyReaction(
    add: Boolean, messageId: String, emoji: String,
): List<Reaction> =
    if (add) messagesApi.addReaction(messageId, ReactionRequest(emoji))
    else messagesApi.removeReaction(messageId, emoji)
