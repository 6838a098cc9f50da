/*
 * Wraps the group-creation content in a swipe-back gesture, so swiping and the screen's own back
 * both close it by setting newGroup to false.
 */
package ru.welvetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welvetec.android.ui.component.SwipeToBack

internal class GroupCreateSwipeContent(
    private val newGroup: MutableState<Boolean>,
    private val openMessage: MutableState<String?>,
    private val openChat: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        SwipeToBack(onBack = { newGroup.value = false }) {
            // The same state holders are passed straight through, so the inner screen writes
            // directly to the caller's state.
            GroupCreateContent(
                newGroup = newGroup,
                openMessage = openMessage,
                openChat = openChat,
            ).invoke()
        }
    }
}
