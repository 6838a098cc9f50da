/*
 * Builds the top of a chat screen as one vertical stack: header row, optional tabs, pinned-message
 * bar, connection status, failed-upload recovery row and upload notice, in that order. The flags
 * and nullable values passed in decide which pieces appear. ChatHeaderContent draws the header row
 * from the derived call flags and the callbacks. The overflow-menu state lives here, so the row
 * reads moreOpen and reports changes back through onMoreOpenChange.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.ConnectionBanner
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Message

/**
 * Apart from the overflow flag, everything shown follows from the parameters, so callers change
 * the header by passing new values. onOpenPins is shared by the header row and the pinned bar's
 * list action.
 */
@Composable
fun ChatHeader(
    title: String,
    subtitle: String?,
    avatarSeed: String,
    avatarUrl: String?,
    avatarProfileColor: String?,
    isOnline: Boolean,
    pinned: Message?,
    pinnedTotal: Int,
    onJumpToPinned: (() -> Unit)? = null,
    offline: Boolean,
    reconnecting: Boolean,
    serverUnavailable: Boolean,
    uploading: Boolean,
    failedMediaName: String?,
    onRetryMedia: () -> Unit,
    onDiscardMedia: () -> Unit,
    onBack: () -> Unit,
    isGroup: Boolean,
    hasVoiceChannels: Boolean,
    hasDirectCalls: Boolean = true,
    onVoiceChannels: () -> Unit,
    onCall: () -> Unit,
    onVideoCall: () -> Unit,
    onSearch: (() -> Unit)? = null,
    onOpenShared: (() -> Unit)? = null,
    onOpenPins: (() -> Unit)? = null,
    onOpenAlerts: (() -> Unit)? = null,
    onOpenProfile: (() -> Unit)? = null,
    tabs: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    // Group call actions need both isGroup and hasVoiceChannels; for example, isGroup = true with
    // hasVoiceChannels = false shows neither set of call actions.
    val showGroupCalls = isGroup && hasVoiceChannels
    // Both flags test isGroup in opposite ways, so at most one set of call actions is shown. A
    // one-to-one chat shows direct calls unless hasDirectCalls is passed as false.
    val showDirectCalls = !isGroup && hasDirectCalls
    // The row's tab action reuses onVoiceChannels, so opening tabs and opening voice channels
    // invoke the same callback.
    val openTabs = onVoiceChannels
    // Whether the header's overflow menu is expanded.
    var moreOpen by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .padding(
                start = spacing.md,
                top = islandTopPadding(),
                end = spacing.md,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // Main row (back · avatar · title · actions), laid out against the available width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // moreOpen is passed down with a setter lambda, so the row never owns the flag.
            // Opening or closing the menu writes back to the remembered state and recomposes this
            // header.
            ChatHeaderContent(showDirectCalls = showDirectCalls, onOpenShared = onOpenShared, onOpenPins = onOpenPins, onOpenAlerts = onOpenAlerts, showGroupCalls = showGroupCalls, onSearch = onSearch, spacing = spacing, onOpenProfile = onOpenProfile, onBack = onBack, avatarSeed = avatarSeed, title = title, avatarUrl = avatarUrl, isOnline = isOnline, avatarProfileColor = avatarProfileColor, colors = colors, subtitle = subtitle, openTabs = openTabs, onCall = onCall, onVideoCall = onVideoCall, moreOpen = moreOpen, onMoreOpenChange = { moreOpen = it })
        }
        // Optional tab strip below the header row (tabs == null → nothing).
        tabs?.invoke()
        // Persistent pinned-message bar between the header and the messages.
        if (pinned != null) PinnedMessageBanner(pin = pinned, total = pinnedTotal, onJump = onJumpToPinned, onOpenList = onOpenPins)
        // Connection feedback (offline / restoring realtime / server unavailable).
        ConnectionBanner(offline = offline, reconnecting = reconnecting, serverUnavailable = serverUnavailable, offlineActionBody = R.string.connection_queued_messages)
        // Failed media upload: offer retry or discard.
        if (failedMediaName != null) Row(Modifier.fillMaxWidth().testTag("failed-media-recovery").background(color = colors.card.copy(alpha = 0.94f), shape = WelveTecShapes.surface).padding(start = spacing.md, end = spacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name text only the width left after the two buttons. A single
            // ellipsized line keeps a long file name from pushing the buttons off the row.
            Text(text = stringResource(R.string.media_retry_title, failedMediaName), modifier = Modifier.weight(1f), color = colors.foreground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = onRetryMedia) { Text(stringResource(R.string.action_retry)) }
            TextButton(onClick = onDiscardMedia) { Text(stringResource(R.string.action_discard)) }
        }
        // This notice does not depend on failedMediaName, so the recovery row and this notice can
        // both appear at once.
        if (uploading) Text(stringResource(R.string.media_uploading), Modifier.padding(horizontal = 16.dp), colors.mutedForeground, fontSize = 12.sp)
    }
}
