/*
 * Draws the media viewer's top bar: a close button at the start, a "page / total" counter in the
 * centre and, at the end, an optional show-in-chat button and a save button. MediaViewerTopContent
 * packs its arguments into a private holder and runs its Content in the caller's
 * AnimatedVisibilityScope. Close goes through mediaViewerClose with the shared visibility and
 * closing state. Save goes through mediaViewerSave, which gets the saves map, and the save
 * button's icon and enabled state follow saveState for the current item.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes

/**
 * Holds every input of the top bar so that Content can read them without a long parameter list.
 */
@Suppress("FunctionName")
private class MediaViewerToolbarContent(
    private val visibility: MutableTransitionState<Boolean>,
    private val pager: PagerState,
    private val gallery: List<ViewerItem>,
    private val closing: MutableState<Boolean>,
    private val onShowInChat: ((ViewerItem) -> Unit)?,
    private val currentItem: ViewerItem,
    private val saveState: GallerySaveState?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val resolveUrl: (String) -> String,
    private val saves: SnapshotStateMap<String, GallerySaveState>,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The Box centres its children by default, so the counter sits in the middle while the
        // close button and the action row align to the two edges; statusBarsPadding keeps the bar
        // below the system status bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("media-viewer-toolbar"),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed only on visibility, so the closing state captured here is the one from the
            // composition that built the lambda.
            val close = remember(visibility) { { mediaViewerClose(visibility, closing) } }
            IconButton(
                onClick = close,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .liquidGlass(CircleShape, 24.dp),
            ) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_x),
                    contentDescription = stringResource(R.string.common_close),
                    tint = Color.White,
                )
            }
            // Pager pages start at zero, hence the +1: page 0 of a 5-item gallery reads "1 / 5".
            Text(
                text = "${pager.currentPage + 1} / ${gallery.size}",
                modifier = Modifier
                    .liquidGlass(WelveTecShapes.surface, 24.dp)
                    .testTag("media-page-counter")
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = Color.White,
            )
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The show-in-chat button appears only when a callback was passed in.
                if (onShowInChat != null) {
                    // Rebuilt when the callback or the current item changes, so a tap reports the
                    // item now on screen rather than an earlier page.
                    val showInChat = remember(onShowInChat, currentItem) {
                        { onShowInChat(currentItem) }
                    }
                    IconButton(
                        onClick = showInChat,
                        modifier = Modifier
                            .size(48.dp)
                            .liquidGlass(CircleShape, 24.dp),
                    ) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.ic_mw_message_square),
                            contentDescription = stringResource(R.string.viewer_show_in_chat),
                            tint = Color.White,
                        )
                    }
                }
                // The button is disabled while a save runs or once the item is saved; null
                // (nothing saved yet) and any other state leave it enabled.
                val saveEnabled =
                    saveState !is GallerySaveState.Saving && saveState != GallerySaveState.Saved
                // Same keys as the retry in GallerySaveStatus, so both paths save the item now
                // shown.
                val save = remember(scope, context, resolveUrl, currentItem) {
                    { mediaViewerSave(saves, scope, context, resolveUrl, currentItem) }
                }
                IconButton(
                    onClick = save,
                    modifier = Modifier
                        .size(48.dp)
                        .liquidGlass(CircleShape, 24.dp),
                    enabled = saveEnabled,
                ) {
                    // The icon comes from saveIconContent, so it follows the same saveState as the
                    // enabled flag.
                    saveIconContent(saveState)
                }
            }
        }
    }
}

/** The viewer's top bar, as AnimatedVisibility content. */
@Composable
internal fun AnimatedVisibilityScope.MediaViewerTopContent(
    visibility: MutableTransitionState<Boolean>,
    pager: PagerState,
    gallery: List<ViewerItem>,
    closing: MutableState<Boolean>,
    onShowInChat: ((ViewerItem) -> Unit)?,
    currentItem: ViewerItem,
    saveState: GallerySaveState?,
    scope: CoroutineScope,
    context: Context,
    resolveUrl: (String) -> String,
    saves: SnapshotStateMap<String, GallerySaveState>,
) {
    // with makes the holder the receiver, so Content runs as an extension of the caller's
    // AnimatedVisibilityScope.
    with(
        MediaViewerToolbarContent(
            visibility, pager, gallery, closing, onShowInChat, currentItem, saveState, scope, context, resolveUrl, saves,
        ),
    ) { Content() }
}

/** The save button's icon: a spinner while saving, else the save or saved icon. */
@Composable
private fun saveIconContent(saveState: GallerySaveState?) {
    // Saving is tested with is, as a type, while Saved is compared by equality above.
    if (saveState is GallerySaveState.Saving) {
        // The 20 dp spinner fits inside the 48 dp button in place of the icon.
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // GallerySaveIcon returns a composable lambda, which is invoked here at once.
        GallerySaveIcon(saveState)()
    }
}
