/*
 * Helpers for the chat screen that react to user actions by changing Compose state holders that
 * the caller passes in. The back handler and the three picker callbacks share the
 * search-navigation state. Each picker closes its own sheet, then jumps to a message id.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Подложка под контекстным меню: размытие и прозрачность.
 * При [hideWhenFocused] слой гаснет раньше: прозрачность ниже 0.45 даёт полностью скрытый слой.
 */
private fun contextBackdrop(
    backdropBlur: State<Dp>,
    backdropAlpha: State<Float>,
    hideWhenFocused: Boolean = false,
): Modifier = Modifier.graphicsLayer {
    applyContextBlur(backdropBlur.value)
    val backdrop = backdropAlpha.value
    // With hideWhenFocused, alpha 0.45 maps to 0, 0.725 maps to 0.5 and 1 maps to 1, and results
    // outside 0..1 are clamped.
    alpha = if (hideWhenFocused) ((backdrop - 0.45f) / 0.55f).coerceIn(0f, 1f) else backdrop
}

/**
 * «Назад»: сперва закрывает меню сообщения, затем снимает выделение, затем выходит
 * из навигации поиска, иначе покидает чат.
 */
private fun handleChatBack(
    selectedIds: SnapshotStateList<String>,
    closeSearchNavigation: () -> Unit,
    viewModel: ChatViewModel,
    chatId: String,
    onBack: () -> Unit,
    menuMessageId: MutableState<String?>,
    searchSelection: MutableState<ChatSearchSelection?>
) {
    // Each press clears only the first open layer in this order, and viewModel.leave runs only
    // when none is open, before onBack.
    if (menuMessageId.value != null) {
        menuMessageId.value = null
    } else if (selectedIds.isNotEmpty()) {
        selectedIds.clear()
    } else if (searchSelection.value != null) {
        closeSearchNavigation()
    } else {
        viewModel.leave(chatId)
        onBack()
    }
}

/** Выбор результата поиска: запоминает выбор, закрывает шторку поиска и прыгает к сообщению. */
private fun onSearchResultPicked(
    jumpTo: (String) -> Unit,
    searchSelection: MutableState<ChatSearchSelection?>,
    searchOpen: MutableState<Boolean>,
    selection: ChatSearchSelection
) {
    searchSelection.value = selection
    searchOpen.value = false
    jumpTo(selection.messageId)
}

/**
 * Unlike onSearchResultPicked, this stores no search selection and calls closeSearchNavigation
 * before jumping.
 */
private fun onSharedPicked(
    closeSearchNavigation: () -> Unit,
    jumpTo: (String) -> Unit,
    sharedOpen: MutableState<Boolean>,
    id: String
) {
    sharedOpen.value = false
    closeSearchNavigation()
    jumpTo(id)
}

/**
 * Follows the same order as onSharedPicked: close the sheet, end search navigation, then jump.
 */
private fun onPinPicked(
    closeSearchNavigation: () -> Unit,
    jumpTo: (String) -> Unit,
    pinsOpen: MutableState<Boolean>,
    id: String
) {
    pinsOpen.value = false
    closeSearchNavigation()
    jumpTo(id)
}
