package ru.welvetec.android.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    context: Context,
    confirming: MutableState<Boolean>,
    reload: MutableState<Boolean>,
) {
    // Closes the dialog before deletion starts, so it does not stay open while the launched
    // coroutine removes files.
    TextButton(onClick = {
        confirming.value = false
        scope.launch { clearCacheAndReload(context, reload) }
    }) { Text("ОЧИСТИТЬ") }
}
