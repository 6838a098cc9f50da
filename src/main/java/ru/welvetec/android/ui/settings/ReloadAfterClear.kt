package ru.welvetec.android.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndReload(context: Context, reload: MutableState<Boolean>) {
    // Deletion runs off the main thread; failed deletions are ignored, and the reload flag still
    // toggles afterwards.
    withContext(Dispatchers.IO) {
        purgeableCacheEntries(context.cacheDir).forEach { it.deleteRecursively() }
    }
    // Toggling the flag makes the settings screen recompute its cache info
    reload.value = !reload.value
}
