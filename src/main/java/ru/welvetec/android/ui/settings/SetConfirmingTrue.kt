/*
 * Callable that sets the given confirming flag to true.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.runtime.MutableState

internal class SetConfirmingTrue(private val confirming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirming.value = true
    }
}
