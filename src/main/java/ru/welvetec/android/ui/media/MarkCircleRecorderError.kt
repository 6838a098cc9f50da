/*
 * Sets the shared error flag, which bindCircleRecorderCamera clears after a successful bind.
 */
package ru.welvetec.android.ui.media

import androidx.compose.runtime.MutableState

private fun markCircleRecorderError(error: MutableState<Boolean>) {
    error.value = true
}
