/*
 * Wraps the viewer's thumbnail rail as a composable with an AnimatedVisibilityScope receiver, so
 * it can serve as AnimatedVisibility content. A tap clears the shared zoomed flag and moves the
 * pager to that page, and the rail highlights pager.currentPage.
 */
package ru.welvetec.android.ui.media

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Снимок параметров полосы эскизов вьюера для AnimatedVisibility. */
private class MediaThumbnailRailContent(
  private val gallery: List<ViewerItem>,
  private val pager: PagerState,
  private val resolveUrl: (String) -> String,
  private val scope: CoroutineScope,
  private val motion: Boolean,
  private val zoomed: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
    // The callback is remembered per scope, motion and pager, so recomposition keeps the same
    // instance; zoomed is a MutableState written at tap time, so it needs no key.
    val onTap: (Int) -> Unit =
      remember(scope, motion, pager) {
        { p ->
          zoomed.value = false
          // Both pager scroll calls are suspend functions, so they run in the supplied scope.
          scope.launch {
            // С анимацией прокручиваем плавно, иначе переходим сразу
            if (motion) pager.animateScrollToPage(p) else pager.scrollToPage(p)
          }
        }
      }
    MediaThumbnailRail(
      gallery,
      pager.currentPage,
      resolveUrl,
      onTap,
    )
  }
}

/** The viewer's thumbnail rail, as AnimatedVisibility content. */
@Composable
internal fun AnimatedVisibilityScope.MediaViewerBottomContent(
    gallery: List<ViewerItem>,
    pager: PagerState,
    resolveUrl: (String) -> String,
    scope: CoroutineScope,
    motion: Boolean,
    zoomed: MutableState<Boolean>,
) {
    MediaThumbnailRailContent(gallery, pager, resolveUrl, scope, motion, zoomed)(this)
}
