/*
 * Supports the chat screen by classifying call-notice messages, deciding whether neighbouring
 * messages group together, and driving the message-bubble context menu and its focus effects.
 * Compose state holders are passed around explicitly and read or written through thin helper
 * functions. The bubble bounds and main-window origin form shared state: measureBubbleAnchor
 * writes them and applyFocusTransform reads the bounds. openBubbleMenu measures before it calls
 * onMenuOpen, so the menu sees the current position. The graphics-layer helpers then apply scale,
 * translation, blur and alpha for the focused and unfocused bubbles.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

/**
 * Leading whitespace is dropped before the prefix check, so content starting with spaces still
 * counts as a call notice. The match is case-sensitive.
 */
internal fun Message.isCallNotice(): Boolean =
    content.trimStart().startsWith("mw:call:")

/**
 * True when the neighbour falls on the same day, has the same sender,
 * and neither side is a call notice.
 */
fun sameSenderCluster(
    message: Message,
    neighbour: Message?,
    dayOf: (String) -> LocalDate? = { localDate(it, ZoneId.systemDefault()) },
): Boolean =
    neighbour != null &&
        message.senderId == neighbour.senderId &&
        !message.isCallNotice() &&
        !neighbour.isCallNotice() &&
        dayOf(message.createdAt).let { date -> date != null && date == dayOf(neighbour.createdAt) }

/**
 * Each of these accessors only goes through value. When one runs inside composition or a
 * graphicsLayer block, that read subscribes the caller to later changes of the state.
 */
private fun readBubbleBounds(bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>): IntRect {
    return bubbleBoundsDelegate.value
}

private fun writeBubbleBounds(bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>, rect: IntRect) {
    bubbleBoundsDelegate.value = rect
}

private fun readMainWindowOrigin(mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>): androidx.compose.ui.geometry.Offset {
    return mainWindowOriginDelegate.value
}

private fun writeMainWindowOrigin(
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    origin: androidx.compose.ui.geometry.Offset,
) {
    mainWindowOriginDelegate.value = origin
}

private fun readPopupBounds(popupBoundsDelegate: androidx.compose.runtime.MutableState<IntRect?>): IntRect? {
    return popupBoundsDelegate.value
}

private fun writePopupBounds(popupBoundsDelegate: androidx.compose.runtime.MutableState<IntRect?>, rect: IntRect?) {
    popupBoundsDelegate.value = rect
}

/**
 * Does nothing if the node is detached. The window origin is the bubble's top-left in window
 * coordinates. Screen position minus that origin gives where the window itself sits on screen. For
 * example, an origin of (10.4, 200.6) and a size of 100x50 are stored as IntRect(10, 201, 110,
 * 251).
 */
private fun measureBubbleAnchor(
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
    coordinates: LayoutCoordinates,
) {
    if (!coordinates.isAttached) return
    val windowOrigin = coordinates.localToWindow(androidx.compose.ui.geometry.Offset.Zero)
    writeMainWindowOrigin(
        mainWindowOriginDelegate,
        coordinates.localToScreen(androidx.compose.ui.geometry.Offset.Zero) - windowOrigin,
    )
    val size = coordinates.size
    writeBubbleBounds(
        bubbleBoundsDelegate,
        IntRect(
            left = windowOrigin.x.roundToInt(),
            top = windowOrigin.y.roundToInt(),
            right = (windowOrigin.x + size.width).roundToInt(),
            bottom = (windowOrigin.y + size.height).roundToInt(),
        ),
    )
}

/**
 * When the anchor has no coordinates, the menu still opens but uses whatever bounds were stored
 * earlier.
 */
private fun openBubbleMenu(
    anchor: MessageAnchor,
    onMenuOpen: () -> Unit,
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
) {
    anchor.coordinates?.let { measureBubbleAnchor(mainWindowOriginDelegate, bubbleBoundsDelegate, it) }
    onMenuOpen()
}

private fun readCurrentReply(currentReplyDelegate: androidx.compose.runtime.State<() -> Unit>): () -> Unit {
    return currentReplyDelegate.value
}

private fun readMenuDisplayed(menuDisplayedDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return menuDisplayedDelegate.value
}

private fun writeMenuDisplayed(menuDisplayedDelegate: androidx.compose.runtime.MutableState<Boolean>, boolean: Boolean) {
    menuDisplayedDelegate.value = boolean
}

private fun readMenuHeightPx(menuHeightPxDelegate: androidx.compose.runtime.MutableState<Int>): Int {
    return menuHeightPxDelegate.value
}

private fun writeMenuHeightPx(menuHeightPxDelegate: androidx.compose.runtime.MutableState<Int>, int: Int) {
    menuHeightPxDelegate.value = int
}

internal fun readCurrentFocusCallback(currentFocusCallbackDelegate: androidx.compose.runtime.State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return currentFocusCallbackDelegate.value
}

private fun readProgress(progressDelegate: androidx.compose.runtime.State<Float>): Float {
    return progressDelegate.value
}

/**
 * Grows the focused rectangle by the outset on every side. For group senders it also extends the
 * left edge by a reserve that shrinks with focusScale. At density 2 with focusScale 0.5, the
 * outset is 4px and the reserve is 38px, so the left edge moves 42px outward.
 */
private fun reportFocusBounds(
    menuDensity: Density,
    groupSender: Boolean,
    onFocusBounds: (IntRect) -> Unit,
    focusedSource: IntRect,
    focusScale: Float,
) {
    val outsetPx = with(menuDensity) { 2.dp.roundToPx() }
    val avatarReserve = if (groupSender) (with(menuDensity) { 38.dp.toPx() } * focusScale).roundToInt() else 0
    onFocusBounds(
        IntRect(
            left = focusedSource.left - avatarReserve - outsetPx,
            top = focusedSource.top - outsetPx,
            right = focusedSource.right + outsetPx,
            bottom = focusedSource.bottom + outsetPx,
        ),
    )
}

/**
 * Uses floatValue on a MutableFloatState, so the drag value is read and written as a primitive
 * float.
 */
private fun readReplyDrag(replyDragDelegate: androidx.compose.runtime.MutableFloatState): Float {
    return replyDragDelegate.floatValue
}

private fun writeReplyDrag(replyDragDelegate: androidx.compose.runtime.MutableFloatState, float: Float) {
    replyDragDelegate.floatValue = float
}

private fun readDraggingReply(draggingReplyDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return draggingReplyDelegate.value
}

private fun writeDraggingReply(draggingReplyDelegate: androidx.compose.runtime.MutableState<Boolean>, boolean: Boolean) {
    draggingReplyDelegate.value = boolean
}

private fun readReplyOffset(replyOffsetDelegate: androidx.compose.runtime.State<Float>): Float {
    return replyOffsetDelegate.value
}

private fun readFocusAlpha(focusAlphaDelegate: androidx.compose.runtime.State<Float>): Float {
    return focusAlphaDelegate.value
}

private fun readFocusBlur(focusBlurDelegate: androidx.compose.runtime.State<Dp>): Dp {
    return focusBlurDelegate.value
}

/**
 * The transform origin is the bottom-right corner, so scaling shrinks the layer toward that
 * corner. translationX adds (1 - scale) times the stored bubble width. With a width of 200 and a
 * scale of 0.9, that adds 20px on top of focusX.
 */
private fun applyFocusTransform(
    focusX: Float,
    focusScale: Float,
    focusY: Float,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.translationX = focusX + (1f - focusScale) * readBubbleBounds(bubbleBoundsDelegate).width
    graphicsLayer.translationY = focusY
    graphicsLayer.scaleX = focusScale
    graphicsLayer.scaleY = focusScale
    graphicsLayer.transformOrigin = TransformOrigin(1f, 1f)
}

private fun openSenderContact(
    onOpenContact: (String) -> Unit,
    sender: User,
) {
    onOpenContact(sender.id)
}

private fun openSenderContactFromMenu(
    onOpenContact: (String) -> Unit,
    sender: User,
) {
    onOpenContact(sender.id)
}

/**
 * Passes the chat id first and the channel id second, matching the order of the callback's
 * parameters.
 */
private fun openVoiceInvite(
    onOpenVoiceChannels: (String, String) -> Unit,
    voiceInvite: MessageCards.VoiceInvite,
) {
    onOpenVoiceChannels(voiceInvite.chatId, voiceInvite.channelId)
}

/**
 * Opens the contact named by the card's userId, not the message sender.
 */
private fun openContactCard(
    onOpenContact: (String) -> Unit,
    contact: MessageCards.Contact,
) {
    onOpenContact(contact.userId)
}

/**
 * Alpha depends only on how far the reply swipe has moved, not its direction. At half the
 * threshold it is 0.5, and it stays at 1 from the threshold onward.
 */
private fun applyReplyFade(
    replyThreshold: Float,
    replyOffsetDelegate: androidx.compose.runtime.State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = (abs(readReplyOffset(replyOffsetDelegate)) / replyThreshold).coerceAtMost(1f)
}

/**
 * The focused bubble is never blurred and fades out as progress rises. With focusAlpha 1 and
 * progress 0.25 its alpha is 0.75. Unfocused bubbles keep the animated blur and use focusAlpha
 * unchanged.
 */
private fun applyFocusEffects(
    focused: Boolean,
    progress: Float,
    focusBlurDelegate: androidx.compose.runtime.State<Dp>,
    focusAlphaDelegate: androidx.compose.runtime.State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    applyContextBlur(
        graphicsLayer = graphicsLayer,
        amount = if (focused) 0.dp else readFocusBlur(focusBlurDelegate),
    )
    graphicsLayer.alpha = readFocusAlpha(focusAlphaDelegate) *
        if (focused) 1f - progress else 1f
}
