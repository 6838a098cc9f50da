package ru.welvetec.android.ui.media

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks an item as currently being saved at the given progress, on the main thread.
 */
internal suspend fun mediaViewerSaveUri(
    saves: SnapshotStateMap<String, GallerySaveState>,
    item: ViewerItem,
    progress: Float,
) {
    // The snapshot map is written on the main dispatcher; immediate skips a re-dispatch when the
    // caller is already on main.
    withContext(Dispatchers.Main.immediate) {
        saves[item.url] = GallerySaveState.Saving(progress)
    }
}
