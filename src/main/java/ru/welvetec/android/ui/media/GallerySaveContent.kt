/*
 * Shows the save status of the gallery item now on screen inside an AnimatedVisibility block, and
 * offers a retry that runs mediaViewerSave again for that item. MediaViewerSaveStatus packs its
 * arguments into a private holder and calls the holder's Content extension in the caller's
 * AnimatedVisibilityScope.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** Статус сохранения текущего элемента галереи. */
@Suppress("FunctionName")
private class GallerySaveContent(
    private val saveState: GallerySaveState?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val resolveUrl: (String) -> String,
    private val currentItem: ViewerItem,
    private val saves: SnapshotStateMap<String, GallerySaveState>,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A null save state means no save has started for this item, so nothing is drawn.
        val state = saveState ?: return
        // The retry lambda is rebuilt only when scope, context, resolveUrl or currentItem change,
        // so a retry always targets the item now shown.
        val onSave = remember(scope, context, resolveUrl, currentItem) {
            { mediaViewerSave(saves, scope, context, resolveUrl, currentItem) }
        }
        GallerySaveStatus(state = state, onRetry = onSave)
    }
}

/** The save status of the item now shown, as AnimatedVisibility content. */
@Composable
internal fun AnimatedVisibilityScope.MediaViewerSaveStatus(
    saveState: GallerySaveState?,
    scope: CoroutineScope,
    context: Context,
    resolveUrl: (String) -> String,
    currentItem: ViewerItem,
    saves: SnapshotStateMap<String, GallerySaveState>,
) {
    // with makes the holder the receiver, so Content runs as an extension of the same
    // AnimatedVisibilityScope.
    with(GallerySaveContent(saveState, scope, context, resolveUrl, currentItem, saves)) { Content() }
}
