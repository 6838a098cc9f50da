/*
 * A text button that sets the shared confirming flag to false and launches clearCacheAndReload in
 * the caller's scope.
 */
package ru.welvetec.android.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvetec.android.R

@Composable
internal fun ConfirmButton(
    scope: CoroutineScope,
    context: Context,
    confirming: MutableState<Boolean>,
    reload: MutableState<Boolean>,
) {
    // The flag is reset before the coroutine starts, so it turns false without waiting for the
    // deletion to finish.
    TextButton(onClick = {
        confirming.value = false
        scope.launch { clearCacheAndReload(context, reload) }
    }) { Text(stringResource(R.string.settings_cache_clear_confirm)) }
}
