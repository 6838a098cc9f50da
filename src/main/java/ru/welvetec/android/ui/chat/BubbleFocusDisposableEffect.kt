/*
 * Runs at disposal of a Compose effect and calls the focus callback with false, reading it from
 * State then so the latest callback runs.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class BubbleFocusDisposableEffect(
    private val currentFocusCallbackDelegate: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        currentFocusCallbackDelegate.value.invoke(false)
    }
}
