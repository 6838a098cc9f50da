/*
 * Lays out the overlay layer of the media viewer: a bottom strip and a top bar that fade in and
 * out together under the chrome flag, and a save-status banner that shows while a save state is
 * present. The constructor takes all state and callbacks once, and invoke hands them to the three
 * overlay composables. The chrome, zoomed, closing and transition states are shared mutable
 * holders, so anything holding the same objects sees writes made through them.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welvetec.core.designsystem.theme.WelveTecMotion

/**
 * The plain values, such as motion, saveState, gallery and currentItem, are fixed for the life of
 * an instance. The MutableState fields are read on each composition, so toggling chrome takes
 * effect without building a new instance.
 */
internal class MediaViewerContentLambda(
    private val motion: Boolean,
    private val saveState: GallerySaveState?,
    private val chrome: MutableState<Boolean>,
    private val gallery: List<ViewerItem>,
    private val pager: PagerState,
    private val resolveUrl: (String) -> String,
    private val scope: CoroutineScope,
    private val zoomed: MutableState<Boolean>,
    private val visibility: MutableTransitionState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val onShowInChat: (ViewerItem) -> Unit,
    private val currentItem: ViewerItem,
    private val context: Context,
    private val saves: SnapshotStateMap<String, GallerySaveState>,
) {
    @Composable
    operator fun invoke() {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // When motion is false, snap() makes the fade instant, so the overlay appears or
            // disappears in one frame instead of running the standard fade.
            AnimatedVisibility(
                visible = chrome.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(if (motion) WelveTecMotion.standardFade() else snap(), initialAlpha = 0f),
                exit = fadeOut(if (motion) WelveTecMotion.standardFade() else snap(), targetAlpha = 0f),
            ) {
                MediaViewerBottomContent(gallery, pager, resolveUrl, scope, motion, zoomed)
            }

            // The top bar uses the same chrome flag as the bottom strip, so the two toggle
            // together. It has no align modifier, so it sits at the Box's TopStart alignment.
            AnimatedVisibility(
                visible = chrome.value,
                enter = fadeIn(if (motion) WelveTecMotion.standardFade() else snap(), initialAlpha = 0f),
                exit = fadeOut(if (motion) WelveTecMotion.standardFade() else snap(), targetAlpha = 0f),
            ) {
                MediaViewerTopContent(visibility, pager, gallery, closing, onShowInChat, currentItem, saveState, scope, context, resolveUrl, saves)
            }

            // The banner's visibility depends only on saveState and not on chrome, so it stays on
            // screen whenever saveState is non-null, even with the chrome hidden. The padding
            // places it 76dp below the status bar inset.
            AnimatedVisibility(
                visible = saveState != null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 76.dp),
                enter = fadeIn(if (motion) WelveTecMotion.standardFade() else snap(), initialAlpha = 0f),
                exit = fadeOut(if (motion) WelveTecMotion.standardFade() else snap(), targetAlpha = 0f),
            ) {
                // AnimatedVisibility keeps this content composed during its exit fade, so
                // MediaViewerSaveStatus can receive a null saveState while the banner fades out.
                MediaViewerSaveStatus(saveState, scope, context, resolveUrl, currentItem, saves)
            }
        }
    }
}
