/*
 * Shows the group-creation screen and turns its two outcomes, back and created, into writes on
 * navigation state owned by the caller.
 */
package ru.welvetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welvetec.android.ui.group.GroupCreateScreen

internal class GroupCreateContent(
    private val newGroup: MutableState<Boolean>,
    private val openMessage: MutableState<String?>,
    private val openChat: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        GroupCreateScreen(
            onBack = { newGroup.value = false },
            onCreated = { chatId ->
                newGroup.value = false
                openMessage.value = null
                openChat.value = chatId
            },
        )
    }
}
