/*
 * A text button that only sets the shared confirming flag to false, starting no cache clearing and
 * leaving the reload flag alone.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.welvetec.android.R

@Composable
internal fun DismissButton(confirming: MutableState<Boolean>) {
    TextButton(onClick = { confirming.value = false }) { Text(stringResource(R.string.settings_cancel)) }
}
