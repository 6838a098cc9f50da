/*
 * Records which message's menu is showing, keyed by the local id when present and the server id
 * otherwise.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import ru.welvetec.core.model.Message

/** Tracks which message menu is currently presented. */
internal class MenuVisibilityHandler(
    private val message: Message,
    private val menuPresentedId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        val id = message.localId ?: message.id
        if (visible) {
            menuPresentedId.value = id
        } else if (menuPresentedId.value == id) {
            // Hiding clears the state only when this message still owns it, so a newer menu stays
            // recorded.
            menuPresentedId.value = null
        }
    }
}
