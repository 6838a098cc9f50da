/*
 * Callable that clears the given confirming flag back to false.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.runtime.MutableState

internal class SetConfirmingFalse(private val confirming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirming.value = false
    }
}
