/*
 * Renders a PasswordPeek whose visibility follows the shared showPassword flag and which is
 * disabled while the auth state reports busy.
 */
package ru.welvetec.android.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class NewPasswordPeekContent(
    private val showPassword: MutableState<Boolean>,
    private val state: State<AuthUiState>,
) {
    @Composable
    operator fun invoke() {
        val visible = showPassword.value
        val enabled = !state.value.busy
        // Keyed on the flag holder, so onToggle stays the same lambda across recompositions; it
        // reads the flag at click time, not the captured visible.
        val onToggle = remember(showPassword) {
            val toggle = {
                val current = showPassword.value
                showPassword.value = !current
            }
            toggle
        }
        return PasswordPeek(
            showPassword = visible,
            enabled = enabled,
            onToggle = onToggle,
        )
    }
}
