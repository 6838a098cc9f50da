/*
 * Renders one chat message row with its bubble, sender line, reactions, swipe-to-reply gesture and
 * a long-press context menu that lifts the bubble into focus. The message text is unwrapped from a
 * forward wrapper first, then checked for card payloads (voice invite, contact, sticker, note,
 * music), media, or formatted text, in that order of precedence. Opening the menu starts a loop:
 * the bubble measures its window bounds, the menu reports its content height and popup bounds back
 * through callbacks, and those values drive an animated scale and translation of the bubble and
 * avatar. Closing plays the animation back to zero before the menu state is cleared, so the
 * focused layout stays composed until the bubble is back in place.
 */
package ru.welvetec.android.ui.chat

import android.util.Patterns
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.data.SharedMusic
import ru.welvetec.core.data.SharedMusicCodec
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.GlassTier
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.LinkPreview
import ru.welvetec.core.network.api.safeHttpUrl
import kotlin.math.abs

@Composable
fun Bubble(
    message: Message,
    preferences: UserPrefs,
    isMine: Boolean,
    sender: User?,
    showSender: Boolean,
    onOpenContact: (String) -> Unit,
    onOpenVoiceChannels: (String, String) -> Unit,
    isRead: Boolean,
    highlighted: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onStartSelect: () -> Unit,
    selfId: String,
    menuOpen: Boolean,
    dimmed: Boolean,
    onMenuOpen: () -> Unit,
    onMenuDismiss: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onJumpToQuote: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onRetry: () -> Unit,
    onRecover: () -> Unit,
    onOpenMedia: (String) -> Unit,
    onPlayMusic: (SharedMusic) -> Unit,
    groupSender: Boolean = showSender,
    showAvatar: Boolean = showSender,
    onFocusVisibilityChanged: (Boolean) -> Unit = {},
    focusViewportTop: Int = 0,
    loadLinkPreview: suspend (String) -> LinkPreview? = { null },
    onMention: (String) -> Unit = {},
    reactionUsers: List<User> = emptyList(),
    onFocusBounds: (IntRect) -> Unit = {},
) {
    val tokens = WelveTecThemeTokens
    val colors = tokens.colors
    val configuration = LocalConfiguration.current
    // Bubbles are capped at 82% of the screen width; a 400dp-wide screen gives a 328dp limit for
    // the bubble and the reaction row.
    val maxBubble = (configuration.screenWidthDp * 0.82f).dp
    // Window-space rectangle of the bubble box, refreshed when the menu opens and on every layout
    // while it stays open; the focus geometry and the menu both work from it.
    var anchorBounds by remember { mutableStateOf(IntRect.Zero) }
    // Screen position of the window's origin, passed to the menu so it can map window coordinates
    // onto the screen.
    var mainOffset by remember { mutableStateOf(Offset.Zero) }
    // Bounds reported by the context menu popup window; when known they are
    // intersected with the insets-derived viewport below.
    var focusPopupBounds by remember { mutableStateOf<IntRect?>(null) }
    // Holds the bubble's latest layout coordinates, written on every global positioning pass, so
    // openMenu can measure without waiting for a new layout.
    val menuAnchor = remember { MessageAnchor() }

    // Window-space bounds of the bubble and the main window's screen origin,
    // used to place the context menu.
    fun measureAnchor(coordinates: LayoutCoordinates) {
        anchorBounds = coordinates.boundsInWindow().roundToIntRect()
        // Screen position minus window position gives the window's own screen origin; for example
        // (40, 300) on screen and (40, 240) in the window yields an offset of (0, 60).
        mainOffset = coordinates.positionOnScreen() - coordinates.positionInWindow()
    }

    fun openMenu() {
        // Bounds are taken before onMenuOpen so the first focused frame already has the bubble's
        // current position; detached coordinates are skipped and the previous bounds stay in use.
        menuAnchor.coordinates?.takeIf { it.isAttached }?.let { measureAnchor(it) }
        onMenuOpen()
    }

    val uriHandler = LocalUriHandler.current
    // Opens only http(s) links and well-formed mailto: addresses; failures to open are ignored.
    val openUri: (String) -> Unit = remember(uriHandler) {
        { url ->
            val destination = safeHttpUrl(url)
                ?: url.takeIf {
                    // A mailto: link opens only when what follows the prefix matches the platform
                    // e-mail pattern; other schemes that safeHttpUrl rejects are dropped without
                    // any feedback.
                    it.startsWith("mailto:") &&
                        Patterns.EMAIL_ADDRESS.matcher(it.removePrefix("mailto:")).matches()
                }
            if (destination != null) {
                // runCatching swallows any exception from the handler, such as no app being able
                // to open the address.
                runCatching { uriHandler.openUri(destination) }
            }
        }
    }
    val textScale = preferences.chatTextScale
    // chatTextScale acts as a percentage of a 15sp base: 100 gives 15sp, 120 gives 18sp, 80 gives
    // 12sp.
    val messageFontSize = (15f * textScale / 100f).sp
    // For a forwarded message the inner body replaces the content, so cards, media and text below
    // are recognised inside the forward wrapper too.
    val forwarded = remember(message.content) { ForwardCodec.body(message.content) }
    val displayBody = forwarded ?: message.content
    val media = remember(message.content, message.attachments) { MessagePreview.media(message) }
    val voiceInvite = remember(displayBody) { MessageCards.voiceInvite(displayBody) }
    val contact = remember(displayBody) { MessageCards.contact(displayBody) }
    val sticker = remember(displayBody) { MessageCards.sticker(displayBody) }
    val note = remember(displayBody) { MessageCards.note(displayBody) }
    // Marks bodies carrying a card prefix; such bodies skip text parsing, cannot be edited, and
    // fall back to a generic label if their card parser returns null.
    val structured = remember(displayBody) {
        listOf("mw:contact:", "mw:sticker:", "mw:music:", "mw:note:", "mw:cardnote", "mw:voiceinvite:")
            .any(displayBody::startsWith)
    }
    // Formatting is parsed only for plain text; media and card bodies leave parsedText null, which
    // also turns off link previews and the inline timestamp.
    val parsedText = if (media == null && !structured) {
        remember(displayBody) { MessageFormatting.parse(displayBody) }
    } else {
        null
    }
    val previewLink = remember(parsedText) { parsedText?.let(MessageFormatting::previewLink) }
    // When true, the text composable draws the time and delivery marks inside its own flow;
    // otherwise MessageMeta is placed under the content below.
    val ownMetaFlow = parsedText != null && previewLink == null && displayBody.isNotBlank()
    val failed = message.delivery == DeliveryState.Failed
    // Bare cards (stickers, and circle media without caption that are not forwarded) get no bubble
    // background, no width cap and almost no padding.
    val bareCard = sticker != null || (
        media?.kind == MessagePreview.Kind.Circle &&
            media.caption.isEmpty() &&
            forwarded == null
        )
    // Media with no caption, no quoted reply and no forward header counts as photo-only and gets
    // tight padding.
    val photoOnly = media != null &&
        media.caption.isEmpty() &&
        message.replyTo == null &&
        forwarded == null
    // Only images among photo-only media get the overlaid delivery stamp and lose the bubble
    // background entirely.
    val photoOverlay = photoOnly && media?.kind == MessagePreview.Kind.Image
    // The pointer-input coroutine outlives recompositions, so it reads onReply through this state
    // to call the latest callback without restarting the gesture detector.
    val swipeThrottle = rememberUpdatedState(onReply)
    val animating = LocalMotionEnabled.current
    // Stays true after menuOpen turns false until the focus animation has returned to zero,
    // keeping the focused layout composed while it animates back.
    var menuDisplayed by remember { mutableStateOf(false) }
    // Height of the menu content as measured by the menu; zero means not yet measured and keeps
    // the focus animation at rest.
    var menuContentHeight by remember { mutableStateOf(0) }
    // Drives everything focus-related: z-order, geometry, measuring, and whether the menu is
    // composed.
    val interactionMenuOpen = menuOpen || menuDisplayed
    val density = LocalDensity.current
    // True while the menu is opening with the keyboard still shown and nothing measured yet.
    val openMotionPending = menuOpen && menuContentHeight == 0 &&
        WindowInsets.ime.getBottom(density) > WindowInsets.navigationBars.getBottom(density)
    val latestFocusChanged = rememberUpdatedState(onFocusVisibilityChanged)
    val focusProgress = if (interactionMenuOpen) {
        // The target reaches 1 only after the menu reports a positive height, so the bubble does
        // not move before the menu's size is known; closing sets it back to 0.
        val focusProgressTarget = if (menuOpen && menuContentHeight > 0) 1f else 0f
        val focusProgressState = animateFloatAsState(
            targetValue = focusProgressTarget,
            animationSpec = messageContextMotion(animating, menuOpen),
            label = "messageFocus",
        )
        // Keyed on menuOpen and on whether the progress sits at zero, so it reruns when the menu
        // opens and when the closing animation lands at rest; only then is the displayed flag, the
        // measured height and the popup bounds reset.
        LaunchedEffect(menuOpen, focusProgressState.value == 0f) {
            when {
                menuOpen -> menuDisplayed = true
                focusProgressState.value == 0f -> {
                    menuDisplayed = false
                    menuContentHeight = 0
                    focusPopupBounds = null
                }
            }
        }
        // Reports true when the focused branch enters composition and false when it leaves, which
        // happens only after the close animation has finished and menuDisplayed is cleared.
        DisposableEffect(Unit) {
            latestFocusChanged.value(true)
            onDispose { latestFocusChanged.value(false) }
        }
        focusProgressState.value
    } else {
        0f
    }
    // Clamped to 0..1 because the animation spec may overshoot; the clamped value scales the
    // geometry and fades the reactions.
    val materialProgress = focusProgress.coerceIn(0f, 1f)
    val focusViewport = if (interactionMenuOpen) {
        val view = LocalView.current
        val layoutDirection = LocalLayoutDirection.current
        val safe = WindowInsets.safeDrawing
        // The top edge is whichever is lower, the safe-drawing inset or the caller's
        // focusViewportTop. For a 1080×2400 view with insets top 100, bottom 150 and
        // focusViewportTop 250 the viewport is (0, 250, 1080, 2250).
        val viewportTop = maxOf(safe.getTop(density), focusViewportTop)
        val left = safe.getLeft(density, layoutDirection)
        // Right and bottom are kept at least one pixel past left and top so the rectangle never
        // has zero or negative size.
        var systemViewport = IntRect(
            left = left,
            top = viewportTop,
            right = (view.width - safe.getRight(density, layoutDirection)).coerceAtLeast(left + 1),
            bottom = (view.height - safe.getBottom(density)).coerceAtLeast(viewportTop + 1),
        )
        // Keep the viewport inside the popup window's reported bounds when they overlap.
        val reported = focusPopupBounds
        if (reported != null) {
            val intersected = systemViewport.intersect(reported)
            // An empty intersection is ignored and the insets-based viewport is kept.
            if (intersected.width > 0 && intersected.height > 0) systemViewport = intersected
        }
        systemViewport
    } else {
        IntRect.Zero
    }
    val contextGap = if (interactionMenuOpen) {
        // The gap between bubble and menu is capped at one twelfth of the viewport height; a
        // 2000px viewport allows at most 166px.
        with(density) { messageContextGap.roundToPx() }
            .coerceAtMost(focusViewport.height / 12)
    } else {
        0
    }
    val reactionRowHeight = if (interactionMenuOpen) {
        // The reaction row may take at most a quarter of the viewport height, and the cap is kept
        // at least 1px even for a tiny viewport.
        with(density) { messageContextReactionHeight.roundToPx() }
            .coerceAtMost((focusViewport.height / 4).coerceAtLeast(1))
    } else {
        0
    }
    // Height is passed as at least 1 so the geometry never sees a zero height before the menu has
    // measured.
    val focusGeometry = if (interactionMenuOpen) messageFocusGeometry(
        anchorBounds,
        focusViewport,
        menuContentHeight.coerceAtLeast(1),
        reactionRowHeight,
        contextGap,
    ) else null
    // Each transform is blended from rest toward its target by the progress: a target scale of 0.9
    // at progress 0.5 gives 0.95, and a target shift of -300px gives -150px.
    val focusScale = 1f + ((focusGeometry?.scale ?: 1f) - 1f) * materialProgress
    val focusY = (focusGeometry?.translationY ?: 0f) * materialProgress
    val focusX = (focusGeometry?.translationX ?: 0f) * materialProgress
    val focusedSource = if (interactionMenuOpen) {
        // Where the bubble appears after the current scale and shift; the menu is placed against
        // this and the caller receives it through onFocusBounds.
        focusedMessageBounds(anchorBounds, focusScale, focusY, focusX)
    } else {
        IntRect.Zero
    }
    if (interactionMenuOpen) {
        // Runs after every successful composition while focused, so the caller always receives
        // bounds matching the frame being drawn.
        SideEffect {
            // The avatar column left of a grouped bubble belongs to the focused area.
            val avatarWidth = if (groupSender) with(density) { (38.dp * focusScale).roundToPx() } else 0
            onFocusBounds(focusedSource.copy(left = focusedSource.left - avatarWidth))
        }
    }
    // Swipe-to-reply: dragging the bubble sideways past the threshold and
    // releasing triggers a reply; the bubble then slides back.
    var swipeX by remember { mutableFloatStateOf(0f) }
    var swiping by remember { mutableStateOf(false) }
    // At density 3 the threshold is 168px and the drag is clamped at 228px in either direction.
    val replyThresholdPx = with(density) { 56.dp.toPx() }
    val replyMaxPx = with(density) { 76.dp.toPx() }
    // Snaps while the finger is down so the bubble follows the drag exactly, and uses the standard
    // motion spring on release to slide back; with motion disabled it always snaps.
    val swipeOffset by animateFloatAsState(
        targetValue = swipeX,
        animationSpec = if (swiping || !animating) snap() else WelveTecMotion.standard(),
        label = "replySwipe",
    )
    // Dimmed rows, such as the other messages while one is focused, fade to 40% opacity.
    val contentAlpha by animateFloatAsState(
        targetValue = if (dimmed) 0.4f else 1f,
        animationSpec = messageContextMotion(animating, dimmed),
        label = "bubbleDim",
    )
    // Blur is applied only on the Blur glass tier; other tiers get only the alpha dimming.
    val contentBlur by animateDpAsState(
        targetValue = if (dimmed && tokens.glassTier == GlassTier.Blur) 8.dp else 0.dp,
        animationSpec = messageContextMotion(animating, dimmed),
        label = "bubbleBlur",
    )
    // Raised in z-order while focused so the scaled bubble and its menu draw over neighbouring
    // rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (interactionMenuOpen) 2f else 0f),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("message-swipe-${message.id}")
                    .pointerInput(selectionMode, interactionMenuOpen, dimmed, replyThresholdPx) {
                        // Returning early installs no detector, so horizontal drags pass through
                        // to other handlers.
                        if (selectionMode || interactionMenuOpen || dimmed) return@pointerInput
                        detectHorizontalDragGestures(
                            onDragStart = { swiping = true },
                            onDragEnd = {
                                if (abs(swipeX) >= replyThresholdPx) swipeThrottle.value()
                                swiping = false
                                swipeX = 0f
                            },
                            onDragCancel = {
                                swiping = false
                                swipeX = 0f
                            },
                        ) { change, delta ->
                            change.consume()
                            swipeX = (swipeX + delta).coerceIn(-replyMaxPx, replyMaxPx)
                        }
                    }
                    .zIndex(if (interactionMenuOpen) 2f else 0f)
                    .graphicsLayer {
                        // The focused row itself is never blurred, even when the dim flag is also
                        // set.
                        applyContextBlur(if (interactionMenuOpen) 0.dp else contentBlur)
                        translationX = swipeOffset
                        alpha = contentAlpha
                    }
                    .background(
                        if (isSelected) colors.accent.copy(alpha = 0.28f) else Color.Transparent,
                    )
                    .padding(horizontal = 12.dp, vertical = 1.dp),
                horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // groupSender reserves the avatar column for every message in a grouped run so
                // bubbles stay aligned.
                if (groupSender) {
                    // Grouped runs keep a fixed avatar column; the avatar itself is
                    // drawn only where showAvatar is set.
                    Box(
                        modifier = Modifier
                            .width(38.dp)
                            .then(
                                if (interactionMenuOpen) {
                                    // The avatar column gets the same scale and shift as the
                                    // bubble so both move as one block.
                                    Modifier.graphicsLayer {
                                        scaleX = focusScale
                                        scaleY = focusScale
                                        translationY = focusY
                                        translationX = focusX
                                        // Pivot at the bubble's bottom-end corner so the avatar
                                        // follows the bubble's focus scaling.
                                        transformOrigin = TransformOrigin(
                                            if (size.width > 0f) (size.width + anchorBounds.width) / size.width else 1f,
                                            1f,
                                        )
                                    }
                                } else {
                                    Modifier
                                },
                            ),
                    ) {
                        if (showAvatar) {
                            Avatar(
                                message.senderId,
                                sender?.bestName.orEmpty(),
                                Modifier
                                    .testTag("message-avatar-${message.id}")
                                    .then(
                                        if (sender != null) {
                                            // The avatar opens the sender's profile only when the
                                            // sender is known; otherwise it is not clickable.
                                            Modifier.clickable { onOpenContact(sender.id) }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                sender?.avatarUrl,
                                30.dp,
                                profileColor = sender?.profileColor,
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .widthIn(max = maxBubble)
                        .onGloballyPositioned { coordinates ->
                            menuAnchor.coordinates = coordinates
                            // Keeps the anchor current while focused, for example when the list
                            // scrolls or the keyboard moves the layout.
                            if (interactionMenuOpen) measureAnchor(coordinates)
                        },
                ) {
                    Column(
                        modifier = (
                            if (interactionMenuOpen) {
                                Modifier.graphicsLayer {
                                    scaleX = focusScale
                                    scaleY = focusScale
                                    translationY = focusY
                                    translationX = focusX
                                    // The bubble scales around its bottom-end corner, so the time
                                    // stamp corner stays the fixed point of the zoom.
                                    transformOrigin = TransformOrigin(1f, 1f)
                                }
                            } else {
                                Modifier
                            }
                            ).testTag("message-focus-source-${message.id}"),
                    ) {
                        if (showSender) {
                            // A blank display name counts as missing and shows the localized
                            // unknown-sender label.
                            val senderName = sender?.bestName?.takeIf { it.isNotBlank() }
                            Text(
                                text = senderName ?: stringResource(R.string.chat_unknown_sender),
                                modifier = Modifier
                                    .testTag("message-sender-${message.id}")
                                    .padding(start = 4.dp, bottom = 3.dp)
                                    .then(
                                        if (sender != null) {
                                            Modifier.clickable { onOpenContact(sender.id) }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                color = colors.foreground,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Box {
                            Column(
                                modifier = Modifier
                                    .then(if (!bareCard) Modifier.widthIn(max = maxBubble) else Modifier)
                                    .testTag("message-bubble-${message.id}")
                                    .clip(WelveTecShapes.surface)
                                    .then(
                                        if (!bareCard && !photoOverlay) {
                                            Modifier.background(
                                                when {
                                                    // A highlighted message takes the accent tint over
                                                    // its normal outgoing or incoming colour.
                                                    highlighted -> colors.accent.copy(alpha = 0.30f)
                                                    isMine -> colors.bubbleOut
                                                    else -> colors.bubbleIn
                                                },
                                            )
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .combinedClickable(
                                        onLongClick = { if (selectionMode) onToggleSelect() else openMenu() },
                                        onClick = {
                                            if (selectionMode) {
                                                onToggleSelect()
                                            } else if (failed) {
                                                onRetry()
                                            }
                                        },
                                    )
                                    .padding(
                                        horizontal = when {
                                            // Padding follows the same precedence as the
                                            // background: an overlaid photo gets 0 on both axes,
                                            // bare cards 0 horizontal and 2 vertical, other
                                            // photo-only media 3, and text bubbles 12 by 8.
                                            bareCard || photoOverlay -> 0.dp
                                            photoOnly -> 3.dp
                                            else -> 12.dp
                                        },
                                        vertical = when {
                                            photoOverlay -> 0.dp
                                            bareCard -> 2.dp
                                            photoOnly -> 3.dp
                                            else -> 8.dp
                                        },
                                    ),
                            ) {
                                val replyRef = message.replyTo
                                if (replyRef != null) {
                                    // The quoted message is shown as a two-line preview; tapping
                                    // it calls onJumpToQuote.
                                    Column(
                                        modifier = Modifier
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.muted)
                                            .clickable { onJumpToQuote() }
                                            .padding(horizontal = 8.dp, vertical = 5.dp),
                                    ) {
                                        val label = MessagePreview.label(replyRef)
                                        Text(
                                            text = when (label) {
                                                is MessagePreview.Label.Res -> stringResource(label.id)
                                                is MessagePreview.Label.Text -> label.value
                                            },
                                            color = colors.mutedForeground,
                                            fontSize = 12.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    Spacer(Modifier.height(4.dp))
                                }
                                // Forwarded messages show a small header above the unwrapped body.
                                if (forwarded != null) {
                                    Text(
                                        text = stringResource(R.string.chat_forwarded),
                                        color = colors.mutedForeground,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(bottom = 3.dp),
                                    )
                                }
                                // Parsed inside the bubble column; a null result lets the when
                                // below move on to media and text.
                                val music = remember(displayBody) { SharedMusicCodec.parse(displayBody) }
                                when {
                                    // Branches are tried in order, so a body recognised as a voice
                                    // invite never reaches the contact, sticker or music checks.
                                    voiceInvite != null -> Row(
                                        modifier = Modifier
                                            .widthIn(min = 210.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .clickable {
                                                // Tapping an invite opens the voice channel list of
                                                // the given group and channel.
                                                onOpenVoiceChannels(voiceInvite.groupId, voiceInvite.channelId)
                                            }
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                                            contentDescription = null,
                                            modifier = Modifier.size(26.dp),
                                            tint = colors.brand,
                                        )
                                        Column {
                                            Text(
                                                text = stringResource(R.string.chat_voice_invite),
                                                color = colors.mutedForeground,
                                                fontSize = 11.sp,
                                            )
                                            Text(
                                                text = voiceInvite.channelName,
                                                color = colors.foreground,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            // The group line is omitted when the invite has no
                                            // group name or a blank one.
                                            voiceInvite.groupName?.takeIf(String::isNotBlank)?.let {
                                                Text(
                                                    text = it,
                                                    color = colors.mutedForeground,
                                                    fontSize = 12.sp,
                                                )
                                            }
                                            Text(
                                                text = stringResource(R.string.chat_voice_channels),
                                                color = colors.brand,
                                                fontSize = 12.sp,
                                                modifier = Modifier.padding(top = 5.dp),
                                            )
                                        }
                                    }
                                    contact != null -> Row(
                                        modifier = Modifier
                                            .widthIn(min = 200.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .clickable { onOpenContact(contact.userId) }
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A contact with a blank display name falls back to its
                                        // username for the title and the avatar.
                                        val name = contact.displayName.ifBlank { contact.username }
                                        Avatar(contact.userId, name, size = 44.dp)
                                        Column {
                                            Text(
                                                text = name,
                                                color = colors.foreground,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            if (contact.username.isNotBlank()) {
                                                Text("@${contact.username}", color = colors.mutedForeground, fontSize = 12.sp)
                                            }
                                            Text(stringResource(R.string.preview_contact), color = colors.brand, fontSize = 11.sp)
                                        }
                                    }
                                    // Relative sticker paths are made absolute against the service
                                    // endpoints before loading.
                                    sticker != null -> AsyncImage(
                                        model = WelveTecEndpoints.absolute(sticker.url),
                                        contentDescription = sticker.emoji ?: stringResource(R.string.preview_sticker),
                                        modifier = Modifier
                                            .size(when (preferences.stickerSize) {
                                                "small" -> 96.dp
                                                "large" -> 176.dp
                                                else -> 136.dp
                                            })
                                            .combinedClickable(
                                                onLongClick = { if (selectionMode) onToggleSelect() else openMenu() },
                                                onClick = { if (selectionMode) onToggleSelect() },
                                            ),
                                        contentScale = ContentScale.Fit,
                                    )
                                    note != null -> Column(
                                        modifier = Modifier
                                            .widthIn(min = 190.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .padding(12.dp),
                                    ) {
                                        Text(stringResource(R.string.preview_note), color = colors.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                        // Note text follows the user's chat text scale, unlike the
                                        // fixed-size labels around it.
                                        Text(note, color = colors.foreground, fontSize = messageFontSize, modifier = Modifier.padding(top = 6.dp))
                                    }
                                    // A music card plays through onPlayMusic with the parsed
                                    // track.
                                    music != null -> SharedTrackBody(music, { onPlayMusic(music) })
                                    media != null -> {
                                        Box {
                                            // The local id is preferred so an outgoing message
                                            // keeps the same media key before and after the server
                                            // assigns its id.
                                            MediaBody(
                                                media,
                                                message.localId ?: message.id,
                                                onOpenMedia,
                                                selectionMode,
                                                onToggleSelect,
                                                { if (selectionMode) onToggleSelect() else openMenu() },
                                            )
                                            // For image-only messages the time and delivery marks
                                            // sit on a dark translucent glass chip in the photo's
                                            // corner instead of below it.
                                            if (photoOverlay) {
                                                // Delivery stamp drawn over the photo.
                                                MessageMeta(
                                                    message,
                                                    isMine,
                                                    isRead,
                                                    Modifier
                                                        .align(Alignment.BottomEnd)
                                                        .padding(6.dp)
                                                        .testTag("photo-metadata-${message.id}")
                                                        .liquidGlass(WelveTecShapes.inset, 16.dp)
                                                        .background(
                                                            Color.Black.copy(alpha = 0.58f),
                                                            WelveTecShapes.inset,
                                                        )
                                                        .padding(horizontal = 7.dp, vertical = 3.dp),
                                                    true,
                                                )
                                            }
                                        }
                                        // A caption is rendered as rich text under the media, with
                                        // links and mentions active.
                                        if (media.caption.isNotEmpty()) {
                                            RichMessageText(
                                                text = media.caption,
                                                modifier = Modifier.padding(top = 6.dp),
                                                fontSize = messageFontSize,
                                                color = colors.foreground,
                                                openUri = openUri,
                                                onMention = onMention,
                                            )
                                        }
                                    }
                                    // Reached only when a body has a card prefix but its parser
                                    // returned null; it shows a generic localized label. Both note
                                    // prefixes fall to the else case.
                                    structured -> Text(
                                        text = stringResource(
                                            when {
                                                displayBody.startsWith("mw:contact:") -> R.string.preview_contact
                                                displayBody.startsWith("mw:sticker:") -> R.string.preview_sticker
                                                displayBody.startsWith("mw:music:") -> R.string.preview_music
                                                displayBody.startsWith("mw:voiceinvite:") -> R.string.chat_voice_invite
                                                else -> R.string.preview_note
                                            },
                                        ),
                                        color = colors.mutedForeground,
                                        fontSize = messageFontSize,
                                    )
                                    displayBody.isNotBlank() -> {
                                        // With bigEmoji on, an emoji-only message is drawn at 40sp
                                        // instead of the scaled message size.
                                        val size = if (
                                            preferences.bigEmoji && isEmojiMessage(displayBody)
                                        ) {
                                            40.sp
                                        } else {
                                            messageFontSize
                                        }
                                        if (ownMetaFlow) {
                                            TextWithMessageMeta(
                                                parsedText
                                                    ?: throw IllegalStateException("Required value was null."),
                                                displayBody,
                                                size,
                                                message,
                                                isMine,
                                                isRead,
                                                openUri,
                                                onMention,
                                            )
                                        } else {
                                            // Passing the already-parsed text avoids parsing the
                                            // body a second time.
                                            RichMessageText(
                                                text = displayBody,
                                                fontSize = size,
                                                color = colors.foreground,
                                                openUri = openUri,
                                                onMention = onMention,
                                                parsed = parsedText,
                                            )
                                        }
                                        // A link card is added only when the parsed text yields a
                                        // preview link; its data is fetched through
                                        // loadLinkPreview.
                                        previewLink?.let {
                                            LinkCard(it, loadLinkPreview, openUri)
                                        }
                                    }
                                }
                                // Meta goes below the content unless the text drew it inline or it
                                // is already overlaid on the photo.
                                if (!ownMetaFlow && !photoOverlay) {
                                    MessageMeta(
                                        message,
                                        isMine,
                                        isRead,
                                        Modifier
                                            .align(Alignment.End)
                                            .padding(
                                                top = 6.dp,
                                                end = if (photoOnly) 5.dp else 0.dp,
                                                bottom = if (photoOnly) 3.dp else 0.dp,
                                            ),
                                    )
                                }
                            }
                            // The menu stays composed through the closing animation because
                            // interactionMenuOpen outlives menuOpen.
                            if (interactionMenuOpen && !openMotionPending) {
                                val actions = buildList {
                                    // Reply, copy, select and pin or unpin are always offered; the
                                    // rest depend on the message.
                                    add(MessageContextAction(R.string.chat_reply, R.drawable.ic_mw_reply, onClick = onReply))
                                    if (MessageCards.canForward(message.content)) {
                                        add(MessageContextAction(R.string.chat_forward, R.drawable.ic_mw_share2, onClick = onForward))
                                    }
                                    // Editing is limited to the user's own plain-text messages;
                                    // media and card bodies cannot be edited.
                                    if (isMine && media == null && !structured) {
                                        add(MessageContextAction(R.string.chat_edit, R.drawable.ic_mw_pencil, onClick = onEdit))
                                    }
                                    add(MessageContextAction(R.string.chat_copy, R.drawable.ic_mw_copy, onClick = onCopy))
                                    add(MessageContextAction(R.string.chat_select, R.drawable.ic_mw_check, onClick = onStartSelect))
                                    add(
                                        if (message.isPinned) {
                                            MessageContextAction(R.string.chat_unpin, R.drawable.ic_mw_pin_off, onClick = onPin)
                                        } else {
                                            MessageContextAction(R.string.chat_pin, R.drawable.ic_mw_pin, onClick = onPin)
                                        },
                                    )
                                    // Failed messages get both a retry and a restore action.
                                    if (failed) {
                                        add(MessageContextAction(R.string.chat_retry, onClick = onRetry))
                                        add(MessageContextAction(R.string.chat_restore, onClick = onRecover))
                                    }
                                    // Delete appears only once the message is in the Sent state,
                                    // with the extra true flag on that action.
                                    if (message.delivery == DeliveryState.Sent) {
                                        add(MessageContextAction(R.string.chat_delete, R.drawable.ic_mw_trash2, true, onDelete))
                                    }
                                }
                                // Reactions already placed by the current user; with an empty
                                // selfId the set is always empty.
                                val ownReactions = remember(message.reactions, selfId) {
                                    message.reactions
                                        .filter { selfId.isNotEmpty() && it.userId == selfId }
                                        .map { it.emoji }
                                        .toSet()
                                }
                                // The two lambdas feed the menu's measured popup bounds and
                                // content height back into this composable, which then refines the
                                // viewport and lets the focus animation start.
                                MessageContextMenu(
                                    isMine,
                                    focusedSource,
                                    anchorBounds.height,
                                    focusViewport,
                                    mainOffset,
                                    { bounds: IntRect -> focusPopupBounds = bounds },
                                    materialProgress,
                                    menuOpen,
                                    reactionRowHeight,
                                    contextGap,
                                    menuContentHeight,
                                    { height: Int -> menuContentHeight = height },
                                    ownReactions,
                                    actions,
                                    onReact,
                                    onMenuDismiss,
                                )
                            }
                        }
                    }
                }
            }
            // The reply hint appears once the bubble has moved more than a pixel, on the side the
            // drag uncovered: a rightward drag shows it at the start.
            if (abs(swipeOffset) > 1f) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_reply),
                    contentDescription = null,
                    modifier = Modifier
                        .align(if (swipeOffset > 0f) Alignment.CenterStart else Alignment.CenterEnd)
                        .padding(horizontal = 12.dp)
                        .size(24.dp)
                        .graphicsLayer {
                            // The icon grows and fades in with the drag: at density 3, an offset
                            // of 84px against the 168px threshold gives half opacity and half
                            // scale, reaching full size at the threshold.
                            val fraction = (abs(swipeOffset) / replyThresholdPx).coerceIn(0f, 1f)
                            alpha = fraction
                            scaleX = fraction
                            scaleY = fraction
                        },
                    tint = colors.primary,
                )
            }
        }
        // Reactions are interactive only when the row is not focused, dimmed or in selection mode.
        MessageReactions(
            message.id,
            message.reactions,
            selfId,
            reactionUsers,
            onReact,
            !interactionMenuOpen && !dimmed && !selectionMode,
            Modifier
                .align(if (isMine) Alignment.End else Alignment.Start)
                .padding(start = if (groupSender) 50.dp else 12.dp, end = 12.dp)
                .widthIn(max = maxBubble)
                .graphicsLayer {
                    applyContextBlur(if (interactionMenuOpen) 0.dp else contentBlur)
                    // While focused the reaction row fades out as the bubble lifts, leaving the
                    // menu's own reaction row in view; otherwise it follows the dimming alpha.
                    alpha = if (interactionMenuOpen) 1f - materialProgress else contentAlpha
                },
        )
    }
}
