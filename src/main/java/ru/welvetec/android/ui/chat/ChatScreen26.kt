package ru.welvetec.android.ui.chat

import android.util.LruCache
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import ru.welvetec.android.R
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

/** Тело экрана чата: заглушка для пустого чата либо список сообщений (новые снизу). */
@Composable
internal fun ChatScreenMessageList(
    dismissComposer: () -> Unit,
    contextBackdrop: Modifier,
    listWindowOrigin: MutableState<Offset>,
    measuredHeaderBottom: Dp,
    bottomFade: Dp,
    composerClearance: Dp,
    colors: WelveTecColors,
    focusedMessageId: String?,
    focusedFadeBounds: MutableState<Rect?>,
    pinClearance: Dp,
    tabsClearance: Dp,
    mediaClearance: Dp,
    listState: LazyListState,
    messagesNewestFirst: List<Message>,
    days: LruCache<String, LocalDate>,
    messageDay: (String) -> LocalDate,
    zone: ZoneId,
    state: State<ChatUiState>,
    group: Boolean,
    preferences: State<UserPrefs>,
    membersById: Map<String, User>,
    viewModel: ChatViewModel,
    onOpenProfile: (String) -> Unit,
    onOpenVoiceInvite: (String, String) -> Unit,
    clipboard: ClipboardManager,
    jumpTo: (String) -> Unit,
    deleteAsk: MutableState<List<Message>>,
    viewerUrl: MutableState<String>,
    members: List<User>,
    stickerPreviewOpen: MutableState<Boolean>,
    selectedIds: SnapshotStateList<String>,
    highlightId: MutableState<String>,
    menuMessageId: MutableState<String>,
    headerBottomPx: MutableState<Int>,
    forwarding: MutableState<Message>,
    menuPresentedId: MutableState<String>,
) {
    // Emptiness is checked on the UI state, not on messagesNewestFirst. The placeholder keeps the
    // blank-tap dismiss and the backdrop so taps behave as they do on the list.
    if (state.value.messages.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().dismissComposerOnBlankTap(dismissComposer).then(contextBackdrop),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.chat_empty), color = colors.mutedForeground)
        }
    } else {
        // Фон под затуханием краёв не нужен, когда под списком фото-обои или узор «aurora».
        val fadeColor =
            if (!(preferences.value.photoWallpaperEnabled && preferences.value.photoWallpaper != null ||
                    preferences.value.chatPattern && preferences.value.wallpaper == "aurora")
            ) colors.background else null
        // Границы сфокусированного сообщения в координатах списка.
        val focusedBounds: () -> Rect? =
            remember(focusedMessageId, focusedFadeBounds, listWindowOrigin) {
                {
                    // The bounds are stored in window coordinates. Subtracting the list's window
                    // origin moves them into list coordinates. For example, a top of 300px with a
                    // list origin y of 80px gives 220px.
                    if (focusedMessageId != null) {
                        focusedFadeBounds.value?.translate(-listWindowOrigin.value)
                    } else {
                        // With no focused message this yields null, even if stale bounds are still
                        // stored.
                        null
                    }
                }
            }
        // The window origin is refreshed on every layout pass. The focused-bounds lambda reads it
        // only when called, so it always sees the latest value.
        val listModifier =
            Modifier.fillMaxSize()
                .dismissComposerOnBlankTap(dismissComposer)
                .onGloballyPositioned { listWindowOrigin.value = it.localToWindow(Offset.Zero) }
                .chatEdgeFade(
                    measuredHeaderBottom + 8.dp,
                    bottomFade,
                    composerClearance,
                    fadeColor,
                    focusedBounds,
                )
        // Scrolling is locked while a message is focused or the sticker preview is open.
        val scrollEnabled = focusedMessageId == null && !stickerPreviewOpen.value
        // The larger of two values wins: the fixed header stack (62dp plus pin, tabs and media
        // clearances) or the measured header bottom plus the same 8dp gap used by the edge fade. A
        // header measured at 100dp gives at least 108dp.
        val topPadding =
            maxOf(
                islandTopPadding(62.dp + pinClearance + tabsClearance + mediaClearance),
                measuredHeaderBottom + 8.dp,
            )
        // With reverseLayout and a newest-first list, index 0, the newest message, is drawn at the
        // bottom.
        LazyColumn(
            modifier = listModifier,
            state = listState,
            contentPadding = PaddingValues(top = topPadding, bottom = composerClearance + 20.dp),
            reverseLayout = true,
            verticalArrangement =
                Arrangement.spacedBy(if (preferences.value.msgDensity == "dense") 0.dp else 2.dp),
            userScrollEnabled = scrollEnabled,
        ) {
            // Keys must be unique within the list, or LazyColumn throws. The local id takes
            // precedence, so a message that has one keeps the same key even after its server id is
            // set.
            itemsIndexed(
                messagesNewestFirst,
                key = { _, message -> message.localId ?: message.id },
            ) { index, message ->
                ChatScreenMessageItem(
                    index,
                    message,
                    messagesNewestFirst,
                    days,
                    focusedMessageId,
                    messageDay,
                    zone,
                    contextBackdrop,
                    group,
                    membersById,
                    selectedIds,
                    viewModel,
                    onOpenProfile,
                    onOpenVoiceInvite,
                    clipboard,
                    jumpTo,
                    deleteAsk,
                    viewerUrl,
                    members,
                    focusedFadeBounds,
                    state,
                    preferences,
                    highlightId,
                    menuMessageId,
                    stickerPreviewOpen,
                    headerBottomPx,
                    forwarding,
                    menuPresentedId,
                )
            }
        }
    }
}
