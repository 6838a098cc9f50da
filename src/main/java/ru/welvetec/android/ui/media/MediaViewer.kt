/*
 * Full-screen media gallery built on a HorizontalPager that shows photo and video pages inside an
 * AnimatedVisibility; the caller's close callback is held back until the exit transition has
 * settled. Save status is kept per item url in a snapshot map: the save button writes it and the
 * bottom status pill reads it. The thumbnail rail scrolls the pager, and the pager's current page
 * in turn scrolls the rail. Photo pages handle pinch, pan and taps themselves and report their
 * scale upward, which hides the chrome and locks paging. Video pages own one ExoPlayer per url,
 * and that player plays only while its page is active and the lifecycle is resumed.
 */
package ru.welvetec.android.ui.media

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.MutableState
import android.content.Context
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

/**
 * Opens at initialIndex and calls onClose only after the exit animation finishes. resolveUrl maps
 * each stored url to the address that is actually loaded. A null onShowInChat hides that button.
 */
@Composable
fun MediaViewer(
    items: List<ViewerItem>,
    initialIndex: Int,
    onClose: () -> Unit,
    resolveUrl: (String) -> String = WelveTecEndpoints::absolute,
    onShowInChat: ((ViewerItem) -> Unit)? = null
) {
    // An empty list has nothing to page. LaunchedEffect(Unit) calls onClose once, after
    // composition rather than during it, and nothing else is drawn.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Copied on first composition; later changes to items are not picked up.
    val gallery = remember { items.toList() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val motion = LocalMotionEnabled.current
    // Starting at false with a target of true makes AnimatedVisibility play the enter transition
    // on first display. Setting targetState to false later plays the exit.
    val visibility = remember {
        MutableTransitionState(false).apply { targetState = true }
    }
    // Lets the settle effect below call the newest onClose without restarting when the caller
    // passes a fresh lambda.
    val currentClose by rememberUpdatedState(onClose)
    var closing by remember { mutableStateOf(false) }
    // The keys restart this effect each time the transition moves. onClose fires only when a close
    // was requested and the transition has come to rest invisible, so the exit animation is never
    // cut short by the caller removing the viewer.
    LaunchedEffect(visibility.isIdle, visibility.currentState, closing) {
        if (closing && visibility.isIdle && !visibility.currentState) currentClose()
    }
    // initialIndex is clamped to a valid page. For example, 7 with three items opens page 2, and
    // -1 opens page 0. The count comes from the fixed copy, so it never changes.
    val pager = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, gallery.lastIndex),
        pageCount = { gallery.size }
    )
    // zoomed mirrors whether the visible photo's scale is above 1.02; while it is true, chrome is
    // hidden and swiping is off. chrome is flipped by single taps on a photo.
    var zoomed by remember { mutableStateOf(false) }
    var chrome by remember { mutableStateOf(true) }
    // Keyed by the raw item url, not the resolved one. Because the map outlives page changes, a
    // save keeps reporting and its status reappears when the user pages back.
    val saves = remember { mutableStateMapOf<String, GallerySaveState>() }
    // Both values read pager.currentPage, so the top bar and the status pill recompose for
    // whichever page is current.
    val currentItem = gallery[pager.currentPage]
    val saveState = saves[currentItem.url]

    // Each newly current page starts unzoomed with chrome shown. The photo being left resets its
    // own scale through its active flag.
    LaunchedEffect(pager.currentPage) {
        zoomed = false
        chrome = true
    }

    // Only starts the exit. The effect above calls onClose once the transition is idle, and
    // closing also blocks swiping meanwhile.
    fun close() {
        closing = true
        visibility.targetState = false
    }

    // Ignores items that are already saving or saved.
    fun save(item: ViewerItem) {
        // A repeat tap while Saving, or after Saved, does nothing. A missing entry or Failed
        // passes through, which is how the retry button restarts a save.
        if (saves[item.url] is GallerySaveState.Saving || saves[item.url] == GallerySaveState.Saved) return
        // The entry is set before launching, so a second call that arrives before the coroutine
        // runs already hits the guard. Saving(null) shows the indeterminate spinner until the
        // first progress report arrives.
        saves[item.url] = GallerySaveState.Saving(null)
        scope.launch {
            // saveToGallery suspends inside the remembered scope, and each progress report
            // replaces the map entry. A null result becomes Failed. The scope comes from
            // rememberCoroutineScope, so it is cancelled when the viewer leaves composition.
            val uri = MediaFiles.saveToGallery(context, resolveUrl(item.url), item.isVideo) { progress ->
                saves[item.url] = GallerySaveState.Saving(progress)
            }
            saves[item.url] = if (uri != null) GallerySaveState.Saved else GallerySaveState.Failed
        }
    }
    // System back takes the same animated exit path as the Close button.
    BackHandler { close() }

    // With motion disabled, both transitions are None, so the viewer appears and disappears
    // without animation. Otherwise it fades while scaling between 94% and full size.
    val enter = if (motion) {
        fadeIn(WelveTecMotion.standardFade()) +
            scaleIn(WelveTecMotion.standardFade(), initialScale = 0.94f)
    } else EnterTransition.None
    val exit = if (motion) {
        fadeOut(WelveTecMotion.standardFade()) +
            scaleOut(WelveTecMotion.standardFade(), targetScale = 0.94f)
    } else ExitTransition.None

    AnimatedVisibility(
        visibleState = visibility,
        enter = enter,
        exit = exit
    ) {
        // The black box is passed as the wallpaper, the chrome as the overlay, and the pager as
        // the main content.
        WelveTecBackground(
            modifier = Modifier.testTag("media-viewer"),
            wallpaperContent = {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                )
            },
            overlay = {
                if (chrome && !zoomed) {
                    // The whole chrome layer is composed only while chrome is toggled on and the
                    // photo is not zoomed.
                    Box(Modifier.fillMaxSize()) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .fillMaxWidth()
                                .statusBarsPadding()
                                .padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            TextButton(onClick = { close() }) {
                                Text(stringResource(R.string.common_close), color = Color.White)
                            }
                            Row {
                                if (onShowInChat != null) {
                                    // Receives the item that was current at this composition. This
                                    // button does not close the viewer.
                                    TextButton(onClick = { onShowInChat(currentItem) }) {
                                        Text(stringResource(R.string.viewer_show_in_chat), color = Color.White)
                                    }
                                }
                                TextButton(onClick = { save(currentItem) }) {
                                    Text(stringResource(R.string.media_save), color = Color.White)
                                }
                            }
                        }
                        Column(
                            modifier = Modifier.align(Alignment.BottomCenter),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            if (saveState != null) {
                                // The pill appears only once a save has started for the current
                                // url. Retry goes through save(), whose guard lets a Failed entry
                                // through.
                                GallerySaveStatus(saveState, onRetry = { save(currentItem) })
                            }
                            // The scroll calls suspend, so they are launched in the viewer scope.
                            // The scroll animates only when motion is enabled, and the new page
                            // then feeds back into the rail's selected index.
                            MediaThumbnailRail(gallery, pager.currentPage, resolveUrl) { index ->
                                scope.launch {
                                    if (motion) pager.animateScrollToPage(index) else pager.scrollToPage(index)
                                }
                            }
                        }
                    }
                }
            }
        ) {
            // Swiping is off while zoomed so one-finger pans reach the image, and off while
            // closing so the exit shows a stable page.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed && !closing
            ) { page ->
                val item = gallery[page]
                // Only the current page counts as active. Videos play only when active, and photos
                // reset their zoom when they stop being active.
                val active = page == pager.currentPage
                if (item.isVideo) {
                    VideoPage(resolveUrl(item.url), active)
                } else {
                    ZoomableImage(
                        url = resolveUrl(item.url),
                        active = active,
                        onZoomChanged = { zoomed = it > 1.02f },
                        onTap = { chrome = !chrome }
                    )
                }
            }
        }
    }
}

/**
 * The caller owns selected: onSelect only reports a tapped index, and the rail recentres only when
 * the caller passes the new selection back.
 */
@Composable
internal fun MediaThumbnailRail(
    items: List<ViewerItem>,
    selected: Int,
    resolveUrl: (String) -> String,
    onSelect: (Int) -> Unit
) {
    val list = rememberLazyListState()
    val motion = LocalMotionEnabled.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(vertical = 12.dp)
    ) {
        // Side padding is half of the leftover width next to one 80dp selected thumbnail. For
        // example, a 400dp width gives 160dp on each side, so scrolling an item to the start of
        // the content area places it at 160 to 240dp, centred, even for the first and last items.
        val edge = (maxWidth - 80.dp) / 2
        // Rescrolls whenever the selection or the available width changes, so the selected item
        // stays centred after a resize.
        LaunchedEffect(selected, maxWidth) {
            if (motion) list.animateScrollToItem(selected) else list.scrollToItem(selected)
        }
        LazyRow(
            modifier = Modifier.testTag("media-thumbnail-rail"),
            state = list,
            contentPadding = PaddingValues(horizontal = edge),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            itemsIndexed(items) { index, item ->
                val isSelected = index == selected
                // The selected thumbnail grows from 64dp to 80dp and gains a white outline. Both
                // changes snap when motion is off.
                val thumbnailSize by animateDpAsState(
                    targetValue = if (isSelected) 80.dp else 64.dp,
                    animationSpec = if (motion) spring<Dp>() else snap<Dp>()
                )
                val outline by animateColorAsState(
                    targetValue = if (isSelected) Color.White else Color.Transparent,
                    animationSpec = if (motion) spring<Color>() else snap<Color>()
                )
                // Every thumbnail, video items included, is requested from the item's resolved url
                // and cropped to fill its square.
                AsyncImage(
                    model = resolveUrl(item.url),
                    contentDescription = null,
                    modifier = Modifier
                        .size(thumbnailSize)
                        .clip(WelveTecShapes.surface)
                        .border(2.dp, outline, WelveTecShapes.surface)
                        .clickable { onSelect(index) },
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * All zoom, pan, load and retry state is remembered per url, so a different url starts fitted and
 * unloaded.
 */
@Composable
internal fun ZoomableImage(
    url: String,
    active: Boolean,
    onZoomChanged: (Float) -> Unit,
    onTap: () -> Unit
) {
    var scale by remember(url) { mutableFloatStateOf(1f) }
    var offset by remember(url) { mutableStateOf(Offset.Zero) }
    var state by remember(url) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    // A retry counter that is part of the image key below.
    var retry by remember(url) { mutableIntStateOf(0) }

    // Only leaving the active state resets zoom and pan, so a photo looks fitted when the user
    // pages back to it. Becoming active changes nothing.
    LaunchedEffect(active) {
        if (!active) {
            scale = 1f
            offset = Offset.Zero
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag(if (active) "media-active-photo" else "media-photo")
            .pointerInput(url) {
                // Watches every pointer event of each gesture. With requireUnconsumed set to
                // false, the first down is seen even if another handler has already consumed it.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // Transforms only with two or more fingers, or when already zoomed. A
                        // one-finger drag at normal scale is left unconsumed so the pager can
                        // swipe, while consuming zoom events keeps the pager still.
                        if (event.changes.size > 1 || scale > 1.02f) {
                            // Zoom factors multiply. For example, a pinch that doubles the finger
                            // spread takes scale from 1.0 to 2.0, and pan adds to the current
                            // offset.
                            scale *= event.calculateZoom()
                            offset += event.calculatePan()
                            onZoomChanged(scale)
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .pointerInput(url) {
                // A second, separate handler for taps. A double tap switches between fitted and
                // 2.5x zoom and recentres the image. A single tap toggles the viewer chrome.
                detectTapGestures(
                    onDoubleTap = {
                        scale = if (scale > 1.02f) 1f else 2.5f
                        offset = Offset.Zero
                        onZoomChanged(scale)
                    },
                    onTap = { onTap() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Changing the key forces Coil to execute a fresh request.
        key(url, retry) {
            // graphicsLayer applies scale and translation at draw time without relayout. onState
            // copies Coil's painter state so the overlays below can react to it.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offset.x,
                        translationY = offset.y
                    ),
                onState = { state = it },
                contentScale = ContentScale.Fit
            )
        }
        // A spinner is shown only while the image is loading.
        if (state is AsyncImagePainter.State.Loading) {
            CircularProgressIndicator(
                Modifier.size(28.dp),
                color = Color.White
            )
        }
        if (state is AsyncImagePainter.State.Error) {
            // Incrementing retry changes the key above, so the image is rebuilt and fetched again.
            TextButton(onClick = { retry++ }) {
                Text(stringResource(R.string.common_retry), color = Color.White)
            }
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
fun VideoPage(
    url: String,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val motion = LocalMotionEnabled.current
    // Converted to an ARGB int because the Media3 time bar takes View colours.
    val controlsBrand = WelveTecThemeTokens.colors.brand.toArgb()
    // One player per url. It pauses when audio becomes noisy, for example when headphones are
    // unplugged, and the true flag lets it manage audio focus. prepare() starts buffering before
    // the page becomes active.
    val player = remember(url) {
        mediaPlayerBuilder(context)
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true
            )
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
            }
    }

    // Seeded from the current lifecycle state, so the value is correct before the observer fires
    // for the first time.
    var resumed by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Every lifecycle event recomputes resumed. The observer is removed when the lifecycle changes
    // or the page leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Leaving the page or sending the app to the background pauses playback, and returning resumes
    // it because playWhenReady is recomputed from both flags.
    LaunchedEffect(active, resumed) { player.playWhenReady = active && resumed }
    // Keyed on the player, so a new url releases the old player, and leaving composition releases
    // the current one.
    DisposableEffect(player) { onDispose { player.release() } }

    // The factory runs once per view. update reapplies the motion flag and the brand colour on
    // recomposition, and onRelease detaches the player from the view.
    AndroidView(
        modifier = modifier
            .fillMaxSize()
            .testTag("media-video-player"),
        factory = { viewContext ->
            (LayoutInflater.from(viewContext)
                .inflate(R.layout.media_viewer_player, null, false) as PlayerView)
                .apply {
                    this.player = player
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    useController = true
                    setControllerAnimationEnabled(motion)
                    // Previous and next are hidden because each player holds a single media item.
                    // Rewind and fast-forward stay available.
                    setShowPreviousButton(false)
                    setShowNextButton(false)
                    setShowFastForwardButton(true)
                    setShowRewindButton(true)
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    styleVideoControls(this)
                    // Sets up the progress bar's colours. Only the played colour is refreshed
                    // later, in update.
                    findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.apply {
                        setPlayedColor(controlsBrand)
                        setScrubberColor(android.graphics.Color.WHITE)
                        setUnplayedColor(android.graphics.Color.rgb(60, 60, 64))
                    }
                }
        },
        onRelease = { it.player = null },
        update = { view ->
            view.setControllerAnimationEnabled(motion)
            view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.setPlayedColor(controlsBrand)
        }
    )
}

/**
 * A status pill with an icon or spinner, a text label and, only on failure, a retry button.
 */
@Composable
fun GallerySaveStatus(state: GallerySaveState, onRetry: () -> Unit) {
    Row(
        Modifier
            .liquidGlass(WelveTecShapes.surface, 28.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("gallery-save-status"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        when (state) {
            is GallerySaveState.Saving -> state.progress?.let {
                // Known progress shows a determinate ring clamped to the range 0 to 1. Null
                // progress falls through to the indeterminate ring.
                CircularProgressIndicator(
                    progress = { it.coerceIn(0f, 1f) },
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } ?: CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // Saved shows a green check and Failed a red alert, each at the same 22dp size as the
            // spinner.
            GallerySaveState.Saved -> Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_circle_check),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF62D99D)
            )
            GallerySaveState.Failed -> Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_alert_circle),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFFF8E81)
            )
        }
        val label = when (state) {
            is GallerySaveState.Saving -> state.progress?.let {
                // Progress becomes a whole percentage by truncation and clamping. For example,
                // 0.456 shows 45 and 1.2 shows 100.
                stringResource(R.string.viewer_saving_progress, (it * 100).toInt().coerceIn(0, 100))
            } ?: stringResource(R.string.viewer_saving)
            GallerySaveState.Saved -> stringResource(R.string.media_saved)
            GallerySaveState.Failed -> stringResource(R.string.media_save_failed)
        }
        // A polite live region makes screen readers announce each new label without interrupting
        // other speech.
        Text(
            text = label,
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
        // Retry appears only for Failed, the one finished state that the save guard lets through
        // again.
        if (state == GallerySaveState.Failed) {
            TextButton(onClick = onRetry) {
                Text(stringResource(R.string.common_retry), color = Color.White)
            }
        }
    }
}

@OptIn(UnstableApi::class)
private fun styleVideoControls(view: PlayerView) {
    val density = view.resources.displayMetrics.density

    // Truncates to whole pixels. For example, at density 2.75, dp(6) becomes 16 rather than 16.5.
    fun dp(value: Int): Int = (value * density).toInt()

    // A rounded, translucent gradient from top to bottom with a faint white edge. The stroke is at
    // least 1px because dp(1) truncates to 0 at densities below 1.
    fun glass(radius: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                android.graphics.Color.argb(185, 65, 65, 70),
                android.graphics.Color.argb(165, 20, 20, 24)
            )
        ).apply {
            cornerRadius = dp(radius).toFloat()
            setStroke(dp(1).coerceAtLeast(1), android.graphics.Color.argb(65, 255, 255, 255))
        }

    // A transparent scrim leaves the video visible behind the controls.
    view.findViewById<View>(androidx.media3.ui.R.id.exo_controls_background)
        ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    view.findViewById<View>(androidx.media3.ui.R.id.exo_center_controls)?.let { center ->
        center.background = glass(40)
        center.setPadding(dp(8), dp(6), dp(8), dp(6))
        center.elevation = dp(6).toFloat()
    }
    // The bottom bar becomes a rounded panel 112dp tall with 12dp side margins. clipToOutline
    // keeps its children inside the rounded corners.
    view.findViewById<View>(androidx.media3.ui.R.id.exo_bottom_bar)?.let { bottomBar ->
        bottomBar.background = glass(26)
        bottomBar.clipToOutline = true
        (bottomBar.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.height = dp(112)
            params.leftMargin = dp(12)
            params.rightMargin = dp(12)
            params.bottomMargin = 0
            // Layout params are assigned back so the view requests a new layout with the changed
            // values.
            bottomBar.layoutParams = params
        }
    }
    // The time text is pinned to the bottom left, above the bottom edge.
    view.findViewById<View>(androidx.media3.ui.R.id.exo_time)?.let { time ->
        (time.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.gravity = Gravity.BOTTOM or Gravity.START
            params.bottomMargin = dp(14)
            time.layoutParams = params
        }
    }
    // The basic control buttons sit at the bottom right in a 48dp-tall row.
    view.findViewById<View>(androidx.media3.ui.R.id.exo_basic_controls)?.let { controls ->
        (controls.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.gravity = Gravity.BOTTOM or Gravity.END
            params.height = dp(48)
            params.bottomMargin = 0
            controls.layoutParams = params
        }
    }
    // The time bar gets a 48dp touch height, 16dp inner padding and a translucent white buffered
    // section, so its track lines up inside the 12dp margins.
    view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.let { bar ->
        bar.minimumHeight = dp(48)
        bar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        bar.clipToOutline = false
        bar.setPadding(dp(16), 0, dp(16), 0)
        bar.setBufferedColor(android.graphics.Color.argb(90, 255, 255, 255))
        (bar.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.height = dp(48)
            params.leftMargin = dp(12)
            params.rightMargin = dp(12)
            bar.layoutParams = params
        }
    }
}

/**
 * Saves [item] to the gallery unless it is already saving or saved, reporting progress into
 * [saves] under its url. A failed save may be started again, which is how retry works.
 */
internal fun mediaViewerSave(
    saves: SnapshotStateMap<String, GallerySaveState>,
    scope: CoroutineScope,
    context: Context,
    resolveUrl: (String) -> String,
    item: ViewerItem,
) {
    if (saves[item.url] is GallerySaveState.Saving || saves[item.url] == GallerySaveState.Saved) return
    // Uses the same map contract as MediaViewer's own save: entries are keyed by the raw url, and
    // the entry is set before launching so that repeat calls hit the guard.
    saves[item.url] = GallerySaveState.Saving(null)
    scope.launch {
        val uri = MediaFiles.saveToGallery(context, resolveUrl(item.url), item.isVideo) { progress ->
            // An unknown total keeps the indeterminate Saving(null) shown.
            if (progress != null) mediaViewerSaveUri(saves, item, progress)
        }
        // A null uri is recorded as Failed, which the guard above allows to start again.
        saves[item.url] = if (uri != null) GallerySaveState.Saved else GallerySaveState.Failed
    }
}

/** Starts the viewer's exit; the caller's close callback runs once the exit has settled. */
internal fun mediaViewerClose(visibility: MutableTransitionState<Boolean>, closing: MutableState<Boolean>) {
    // closing is set before the target changes, so when the transition settles invisible the
    // settle effect already sees the close request.
    closing.value = true
    visibility.targetState = false
}
