package ru.welvetec.android.ui.media

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MediaViewerContent(
    pager: PagerState,
    zoomedState: MutableState<Boolean>,
    closingState: MutableState<Boolean>,
    gallery: List<ViewerItem>,
    motion: Boolean,
    resolveUrl: (String) -> String?,
    chromeState: MutableState<Boolean>,
) {
    // Each page reads gallery[page] directly, so the pager's page count must not exceed
    // gallery.size. Every page shares one zoom, closing and chrome state, and only the current
    // page is marked active.
    HorizontalPager(
        state = pager,
        modifier = Modifier.fillMaxSize(),
        // Page swipes are disabled while the image is zoomed or the viewer is closing.
        userScrollEnabled = !zoomedState.value && !closingState.value,
    ) { page ->
        MediaViewerPage(
            item = gallery[page],
            isActive = page == pager.currentPage,
            motion = motion,
            resolveUrl = resolveUrl,
            closingState = closingState,
            zoomedState = zoomedState,
            chromeState = chromeState,
        )
    }
}

/**
 * One page of the viewer: a video that plays while its page is current and the viewer is not
 * closing, or a zoomable image that reports its zoom while current and toggles the chrome on tap.
 */
@Composable
fun MediaViewerPage(
    item: ViewerItem,
    isActive: Boolean,
    motion: Boolean,
    resolveUrl: (String) -> String?,
    closingState: MutableState<Boolean>,
    zoomedState: MutableState<Boolean>,
    chromeState: MutableState<Boolean>,
) {
    // Only the current page reports its zoom, so an inactive page never locks paging.
    val url = resolveUrl(item.url) ?: item.url
    if (item.isVideo) {
        VideoPage(
            url = url,
            active = isActive && !closingState.value,
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 64.dp, bottom = 112.dp),
        )
    } else {
        ZoomableImage(
            url = url,
            active = isActive,
            onZoomChanged = { scale -> if (isActive) zoomedState.value = scale > 1.02f },
            onTap = { chromeState.value = !chromeState.value },
        )
    }
}
