/*
 * Draws one page of the viewer's pager, showing a video player or a zoomable image for the gallery
 * item at that index. When motion is on, each page fades and shrinks by how far it sits from the
 * current scroll position. Pages write back to shared state: image pages set the zoomed flag from
 * their zoom scale and flip the chrome flag on tap, while the closing flag marks video as
 * inactive. invoke is an extension on PagerScope, so it is called from a pager's page content.
 */
package ru.welvetec.android.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

internal class MediaViewerPagerLambda(
    private val gallery: List<ViewerItem>,
    private val pager: PagerState,
    private val motion: Boolean,
    private val resolveUrl: (String) -> String,
    private val closing: MutableState<Boolean>,
    private val zoomed: MutableState<Boolean>,
    private val chrome: MutableState<Boolean>,
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // page must be a valid index into gallery, so the pager's page count must not exceed
        // gallery.size, or this indexing throws.
        val item = gallery[page]
        // Gives the page's distance from the current scroll position, in pages, clamped to 0..1.
        // With currentPage 2 and an offset fraction of 0.3, page 3 gets |2-3+0.3| = 0.7, page 2
        // gets 0.3, and page 5 gets 3.3, clamped to 1.
        val pageOffset = ((pager.currentPage - page) + pager.currentPageOffsetFraction).absoluteValue.coerceIn(0f, 1f)
        Box(
            Modifier
                .fillMaxSize()
                // Fade and shrink pages as they move away from the current one.
                .graphicsLayer {
                    // At full distance (offset 1), a page drops to 65% alpha and 94% scale. With
                    // motion off, both stay at 1, so pages slide without fading.
                    val adjacentAlpha = if (motion) 1f - 0.35f * pageOffset else 1f
                    val adjacentScale = if (motion) 1f - 0.06f * pageOffset else 1f
                    alpha = adjacentAlpha
                    scaleX = adjacentScale
                    scaleY = adjacentScale
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (item.isVideo) {
                // A video is active only on the current page and only while the viewer is not
                // closing. Its 64dp top and 112dp bottom padding sit inside the system bar insets.
                VideoPage(
                    url = resolveUrl(item.url),
                    active = page == pager.currentPage && !closing.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(top = 64.dp, bottom = 112.dp),
                )
            } else {
                // Images are active on the current page whether or not the viewer is closing. The
                // zoom callback checks currentPage when it is called, so a page that is no longer
                // current leaves zoomed alone. Only a scale above 1.02 counts as zoomed, so a
                // scale of 1.01 reads as not zoomed.
                ZoomableImage(
                    url = resolveUrl(item.url),
                    active = page == pager.currentPage,
                    onZoomChanged = remember(page, pager) {
                        { scale: Float ->
                            // Only the current page reports its zoom state.
                            if (page == pager.currentPage) zoomed.value = scale > 1.02f
                        }
                    },
                    onTap = remember { { chrome.value = !chrome.value } },
                )
            }
        }
    }
}
