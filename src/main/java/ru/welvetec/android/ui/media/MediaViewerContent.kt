package ru.welvetec.android.ui.media

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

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
