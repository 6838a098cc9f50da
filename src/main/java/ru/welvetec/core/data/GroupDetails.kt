/*
 * Pairs a chat summary with its fetched member list.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User

data class GroupDetails(val chat: ChatSummary, val members: List<User>)
