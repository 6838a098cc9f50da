/*
 * Lays out a chat screen's top bar inside a BoxWithConstraints. It has a back button at the start,
 * a centered title plate with an optional avatar and subtitle, and a trailing group of action
 * buttons. The measured width decides which call buttons appear inline and which are sent to an
 * overflow dropdown. The widths of the leading and trailing controls are computed first, so the
 * title plate can be padded to sit exactly between them. The dropdown's open flag lives in the
 * shared moreOpen state, which the more button sets, dismissal clears, and the menu content also
 * receives.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import ru.welvetec.android.R
import ru.welvetec.android.ui.chat.ChatHeaderPlateShape
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassDropdownMenu
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/**
 * Holds every value the header needs. Its invoke is an extension on BoxWithConstraintsScope, so it
 * can only be called inside a BoxWithConstraints, where maxWidth and align are available.
 */
internal class ChatScreenChatHeaderContent(
    private val directCalls: Boolean,
    private val onOpenShared: (() -> Unit)?,
    private val onOpenPins: (() -> Unit)?,
    private val onOpenAlerts: (() -> Unit)?,
    private val groupCalls: Boolean,
    private val onSearch: (() -> Unit)?,
    private val spacing: WelveTecSpacing,
    private val onOpenProfile: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val avatarSeed: String,
    private val title: String,
    private val avatarUrl: String?,
    private val isOnline: Boolean,
    private val avatarProfileColor: String?,
    private val colors: WelveTecColors,
    private val subtitle: String?,
    private val onVoiceChannels: () -> Unit,
    private val onCall: () -> Unit,
    private val onVideoCall: () -> Unit,
    private val moreOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Below 290dp the inline voice-call button is dropped.
        val compactHeader = maxWidth < 290.dp
        val allowCall = directCalls && !compactHeader
        // Video needs at least 360dp. At 320dp, for example, the call button stays inline and
        // video moves to the overflow menu.
        val allowVideo = directCalls && maxWidth >= 360.dp
        // Call actions that don't fit in the header go to the overflow menu
        val callInOverflow = directCalls && !allowCall
        val videoInOverflow = directCalls && !allowVideo
        // A search handler alone never creates an overflow menu. In that case search gets its own
        // button in the trailing group.
        val hasOverflow = onOpenShared != null || onOpenPins != null || onOpenAlerts != null || callInOverflow || videoInOverflow
        // The last entry counts one shared slot, filled either by the more button or by the search
        // button, never both. For example, groupCalls off and direct calls at 320dp give call and
        // the more button, so the count is 2.
        val visibleActionCount = listOf(groupCalls, allowCall, allowVideo, hasOverflow || onSearch != null).count { it }
        val slotPadding = spacing.xs
        val actionGap = 2.dp
        // The back button's circle: one icon button plus slot padding on both sides.
        val leadingChromeWidth = spacing.iconButton + 2 * slotPadding
        val trailingChromeWidth =
            if (visibleActionCount == 0) {
                // With no trailing actions, the end side still reserves the back button's width,
                // so the title plate stays centered.
                leadingChromeWidth
            } else {
                // Icon buttons, the 2dp gaps between them, and padding on both ends. If iconButton
                // were 40dp and xs 4dp, three actions would give 3*40 + 2*2 + 8 = 132dp.
                visibleActionCount * spacing.iconButton + (visibleActionCount - 1) * actionGap + 2 * slotPadding
            }
        // Width left for the title plate between the leading and trailing controls
        val centerWidth = maxWidth - leadingChromeWidth - trailingChromeWidth - 2 * spacing.sm
        // The avatar is shown only when the plate has at least 108dp, which leaves more of a
        // narrow plate for the title text.
        val showAvatar = centerWidth >= 108.dp

        // The back button is pinned to the start edge and vertically centered in the constraints
        // box.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .liquidGlass(CircleShape)
                    .padding(slotPadding),
        ) {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_chevron_left),
                contentDescription = stringResource(R.string.chat_back),
                onClick = onBack,
            )
        }
        // The outer padding is applied before liquidGlass and clickable. This keeps the glass and
        // the tap area inside the gap between the side controls. The minimum height equals the
        // back button's width, so the plate is as tall as that circle.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .padding(start = leadingChromeWidth + spacing.sm, end = trailingChromeWidth + spacing.sm)
                    .liquidGlass(ChatHeaderPlateShape)
                    .then(
                        if (onOpenProfile != null) {
                            Modifier.clickable(onClick = onOpenProfile)
                        } else {
                            Modifier
                        },
                    )
                    .heightIn(min = leadingChromeWidth)
                    .padding(start = spacing.sm, top = slotPadding, end = spacing.md, bottom = slotPadding),
        ) {
            // The avatar's status indicator is shown only while the peer is online.
            if (showAvatar) {
                Avatar(
                    seed = avatarSeed,
                    name = title,
                    avatarUrl = avatarUrl,
                    size = 30.dp,
                    isOnline = isOnline,
                    showPresence = isOnline,
                    profileColor = avatarProfileColor,
                )
            }
            Column {
                // The title is kept to one line and ellipsized, so a long name never pushes into
                // the side controls.
                Text(
                    title,
                    color = colors.foreground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without a subtitle, the column holds only the title line.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = colors.mutedForeground,
                        fontSize = 11.sp,
                        maxLines = 1,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // With nothing to show, the trailing glass plate is not drawn at all.
        if (visibleActionCount > 0) {
            // A single action gets a circle matching the back button. Two or more get the wider
            // plate shape.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(actionGap),
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .liquidGlass(
                            if (visibleActionCount == 1) CircleShape else ChatHeaderPlateShape,
                        )
                        .padding(slotPadding),
            ) {
                // When an overflow exists, the more button takes the shared slot and onSearch is
                // passed into the menu content rather than shown as its own button.
                if (hasOverflow) {
                    // The Box wraps the more button and its dropdown together, so the menu is
                    // placed relative to that button.
                    Box {
                        GlassIconButton(
                            icon = ImageVector.vectorResource(R.drawable.ic_mw_more_horizontal),
                            contentDescription = stringResource(R.string.shared_chat_actions),
                            onClick = { moreOpen.value = true },
                            tint = colors.mutedForeground,
                        )
                        // The dropdown's visibility follows moreOpen, and dismissing it sets the
                        // flag back to false.
                        GlassDropdownMenu(
                            open = moreOpen.value,
                            onDismissRequest = { moreOpen.value = false },
                        ) {
                            ChatHeaderMenuContent(
                                onSearch = onSearch,
                                onOpenShared = onOpenShared,
                                onOpenPins = onOpenPins,
                                onOpenAlerts = onOpenAlerts,
                                callInOverflow = callInOverflow,
                                onCall = onCall,
                                videoInOverflow = videoInOverflow,
                                onVideoCall = onVideoCall,
                                moreOpen = moreOpen,
                            )
                        }
                    }
                } else {
                    // Reached only when hasOverflow is false. If onSearch is also null, the shared
                    // slot is left empty, and the count above did not include it.
                    if (onSearch != null) {
                        GlassIconButton(
                            icon = ImageVector.vectorResource(R.drawable.ic_mw_search),
                            contentDescription = stringResource(R.string.chat_search_messages),
                            onClick = onSearch,
                            tint = colors.mutedForeground,
                        )
                    }
                }
                // Voice channels are shown whenever groupCalls is set. They never move to the
                // overflow, regardless of width.
                if (groupCalls) {
                    GlassIconButton(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                        contentDescription = stringResource(R.string.chat_voice_channels),
                        onClick = onVoiceChannels,
                    )
                }
                // Shown only when direct calls are enabled and the width is at least 290dp.
                // Otherwise the call goes to the menu via callInOverflow.
                if (allowCall) {
                    GlassIconButton(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_phone),
                        contentDescription = stringResource(R.string.chat_call),
                        onClick = onCall,
                    )
                }
                // Shown only from 360dp. Below that width, videoInOverflow places it in the menu.
                if (allowVideo) {
                    GlassIconButton(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_video),
                        contentDescription = stringResource(R.string.chat_video_call),
                        onClick = onVideoCall,
                    )
                }
            }
        }
    }
}

/**
 * The header row as ChatHeader lays it out: the overflow flag stays with the caller, which reads
 * [moreOpen] and hears every change through [onMoreOpenChange].
 */
@Composable
internal fun BoxWithConstraintsScope.ChatHeaderContent(
    showDirectCalls: Boolean,
    onOpenShared: (() -> Unit)?,
    onOpenPins: (() -> Unit)?,
    onOpenAlerts: (() -> Unit)?,
    showGroupCalls: Boolean,
    onSearch: (() -> Unit)?,
    spacing: WelveTecSpacing,
    onOpenProfile: (() -> Unit)?,
    onBack: () -> Unit,
    avatarSeed: String,
    title: String,
    avatarUrl: String?,
    isOnline: Boolean,
    avatarProfileColor: String?,
    colors: WelveTecColors,
    subtitle: String?,
    openTabs: () -> Unit,
    onCall: () -> Unit,
    onVideoCall: () -> Unit,
    moreOpen: Boolean,
    onMoreOpenChange: (Boolean) -> Unit,
) {
    val content = ChatScreenChatHeaderContent(
        directCalls = showDirectCalls,
        onOpenShared = onOpenShared,
        onOpenPins = onOpenPins,
        onOpenAlerts = onOpenAlerts,
        groupCalls = showGroupCalls,
        onSearch = onSearch,
        spacing = spacing,
        onOpenProfile = onOpenProfile,
        onBack = onBack,
        avatarSeed = avatarSeed,
        title = title,
        avatarUrl = avatarUrl,
        isOnline = isOnline,
        avatarProfileColor = avatarProfileColor,
        colors = colors,
        subtitle = subtitle,
        onVoiceChannels = openTabs,
        onCall = onCall,
        onVideoCall = onVideoCall,
        moreOpen = CallerOwnedFlag(moreOpen, onMoreOpenChange),
    )
    with(content) { this@ChatHeaderContent.invoke() }
}

/** A flag held by the caller: reads give [current], writes go to [onChange]. */
private class CallerOwnedFlag(
    private val current: Boolean,
    private val onChange: (Boolean) -> Unit,
) : MutableState<Boolean> {
    override var value: Boolean
        get() = current
        set(value) = onChange(value)

    override fun component1(): Boolean = current

    override fun component2(): (Boolean) -> Unit = onChange
}

/**
 * The header's overflow menu. Items appear in a fixed order: search, shared, pins, alerts, call,
 * video. The first four show only when their callback is non-null; call and video show only when
 * they did not fit in the header. Every item first closes the menu, then runs its action.
 */
@Composable
internal fun ChatHeaderMenuContent(
    onSearch: (() -> Unit)?,
    onOpenShared: (() -> Unit)?,
    onOpenPins: (() -> Unit)?,
    onOpenAlerts: (() -> Unit)?,
    callInOverflow: Boolean,
    onCall: () -> Unit,
    videoInOverflow: Boolean,
    onVideoCall: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    @Composable
    fun Item(label: Int, icon: Int, action: () -> Unit) {
        DropdownMenuItem(
            text = { Text(stringResource(label)) },
            onClick = {
                moreOpen.value = false
                action()
            },
            trailingIcon = {
                Icon(ImageVector.vectorResource(icon), contentDescription = null)
            },
        )
    }
    onSearch?.let { Item(R.string.chat_search_messages, R.drawable.ic_mw_search, it) }
    onOpenShared?.let { Item(R.string.shared_chat_title, R.drawable.ic_mw_images, it) }
    onOpenPins?.let { Item(R.string.chat_pins_title, R.drawable.ic_mw_pin, it) }
    onOpenAlerts?.let { Item(R.string.chat_alerts_title, R.drawable.ic_mw_bell, it) }
    if (callInOverflow) Item(R.string.chat_call, R.drawable.ic_mw_phone, onCall)
    if (videoInOverflow) Item(R.string.chat_video_call, R.drawable.ic_mw_video, onVideoCall)
}
