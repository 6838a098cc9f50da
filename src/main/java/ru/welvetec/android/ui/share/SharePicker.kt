/*
 * Builds the Compose screen where content shared from another app is reviewed, given a destination
 * chat and sent. SharePicker reads the chat flow and the saved chat from IncomingShareViewModel
 * and orders them with shareTargets. It filters them by the search text, derives the edit and send
 * flags from the draft, and passes everything to SharePickerContentLambda. The draft is the shared
 * state: its sending, failed, sentFiles and target fields decide what the smaller composables
 * below enable and show. Every edit goes back through view-model callbacks; only the search text
 * is kept in the screen, saved per request id.
 */
package ru.welvetec.android.ui.share

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary

/** How many file names the payload lists before it sums up the rest. */
private const val SHOWN_FILE_NAMES = 3

/**
 * The full-screen picker for a share from another app: the shared text (as caption when files
 * come along) and files, the chats of [owner] with the saved-messages chat first and a search over
 * them, and the send button. Back and close drop the share unless it is being sent.
 */
@Composable
fun SharePicker(share: IncomingShareViewModel, draft: ShareDraft, owner: String) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    // The flow is remembered per share and owner so recomposition does not re-create it, and the
    // list starts empty until its first emission.
    val chats by remember(share, owner) { share.targets(owner) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // prepareTargets binds the draft to this account and finds (or fetches) the saved chat.
    var saved by remember(owner) { mutableStateOf<ChatSummary?>(null) }
    // Keyed on requestId so a new share reruns the preparation. Until it returns, saved stays null
    // and shareTargets falls back to a self chat found in the list.
    LaunchedEffect(owner, draft.requestId) { saved = share.prepareTargets(owner) }
    // Keyed on the request id, so each new share starts with an empty search, while the text
    // survives configuration changes for the same share.
    val filter = rememberSaveable(draft.requestId) { mutableStateOf("") }
    // The strings are read here so they can serve as remember keys below; a locale change
    // therefore rebuilds the target list.
    val savedName = stringResource(R.string.share_to_self)
    val unnamed = stringResource(R.string.share_unnamed_chat)
    val targets = remember(chats, saved, owner, savedName, unnamed) {
        shareTargets(chats, saved, owner, savedName, unnamed)
    }
    // Trimming makes a whitespace-only search count as empty and show every target; "  ann "
    // filters as "ann".
    val query = filter.value.trim()
    val visible = if (query.isEmpty()) targets else targets.filter { it.matches(query) }
    // The destination is looked up among all targets, not just the visible ones. A selected chat
    // hidden by the search still counts and still enables sending. It is null when draft.target
    // matches no chat.
    val destination = targets.firstOrNull { it.chat.id == draft.target }
    // Nothing changes once a send has started or some files went out; a retry sends the rest.
    val canEdit = !draft.sending && draft.sentFiles == 0
    // Only the trimmed length is checked, so leading and trailing spaces do not push the text over
    // MAX_SHARE_TEXT.
    val textTooLong = draft.content.text.trim().length > MAX_SHARE_TEXT
    // A share with files and blank text can still be sent. canEdit is not required, so sending
    // remains possible after some files went out.
    val canSend = destination != null && !draft.sending && !textTooLong &&
        (draft.content.text.isNotBlank() || draft.content.files.isNotEmpty())
    // Display names come from the providers, so they are read off the main thread.
    val fileNames by produceState(emptyList<String>(), draft.content.files) {
        // The mapping runs again whenever the file list changes. A provider that gives no name
        // yields an empty string, which SharePayload replaces with a numbered label.
        value = withContext(Dispatchers.IO) {
            draft.content.files.map { MediaFiles.displayName(context, it).orEmpty() }
        }
    }
    // While sending, the handler is disabled and does not consume back presses, so the picker
    // cannot be dropped mid-send.
    BackHandler(enabled = !draft.sending) { share.dismiss() }
    // The send callback captures owner, so the view model sends from the same account the targets
    // were prepared for.
    SharePickerContentLambda(
        colors = colors,
        onClose = share::dismiss,
        draft = draft,
        fileNames = fileNames,
        onText = share::text,
        canEdit = canEdit,
        textTooLong = textTooLong,
        filter = filter,
        shape = WelveTecShapes.surface,
        visible = visible,
        query = query,
        onSelect = share::select,
        destination = destination,
        onSend = { share.send(owner) },
        canSend = canSend,
    )
}

/** The saved-messages chat leads, then every other chat in list order, each once. */
private fun shareTargets(
    chats: List<ChatListItem>,
    saved: ChatSummary?,
    owner: String,
    savedName: String,
    unnamed: String,
): List<ShareTarget> {
    // The chat from prepareTargets wins. Without it, the first self chat in the list is used, and
    // when neither exists the list has no saved entry.
    val savedChat = saved ?: chats.firstOrNull { it.summary.isSelfChat(owner) }?.summary
    // Both the saved chat's id and every self chat are excluded, so a self chat never appears
    // twice, even if several exist.
    val others = chats.map { it.summary }.filter { it.id != savedChat?.id && !it.isSelfChat(owner) }
    // listOfNotNull drops the missing saved entry, leaving only the other chats in their list
    // order.
    return listOfNotNull(savedChat?.let { ShareTarget(it, savedName, null, saved = true) }) +
        others.map { chat ->
            val peer = if (chat.isGroup) null else chat.members.firstOrNull { it.id != owner }
            // For one-to-one chats the peer is the first member other than the owner; for groups
            // it is null. A blank title falls back to the unnamed label.
            ShareTarget(chat, chat.titleFor(owner).ifBlank { unnamed }, peer, saved = false)
        }
}

/** Lays the picker out in the box; see [SharePickerBoxContent]. */
@Composable
internal fun BoxWithConstraintsScope.SharePickerContentBody(
    onClose: () -> Unit,
    draft: ShareDraft,
    fileNames: List<String>,
    onText: (String) -> Unit,
    canEdit: Boolean,
    textTooLong: Boolean,
    filter: MutableState<String>,
    focus: FocusManager,
    shape: RoundedCornerShape,
    visible: List<ShareTarget>,
    query: String,
    colors: WelveTecColors,
    onSelect: (String) -> Unit,
    destination: ShareTarget?,
    onSend: () -> Unit,
    canSend: Boolean,
) {
    // The arguments are positional, so their order must match SharePickerBoxContent's parameter
    // list, which differs from this function's. The returned block is then run with this box scope
    // as receiver.
    SharePickerBoxContent(
        draft, fileNames, canEdit, textTooLong, visible, destination, canSend, filter, focus, shape,
        colors, query, onSelect, onText, onClose, onSend,
    ).invoke(this)
}

/**
 * Title row with the close button; closeEnabled lets the caller switch closing off.
 */
@Composable
internal fun ShareHeader(onClose: () -> Unit, closeEnabled: Boolean) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title take the free width, pushing the close button to the row's
        // end.
        Text(
            stringResource(R.string.share_title),
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
            contentDescription = stringResource(R.string.common_close),
            onClick = onClose,
            enabled = closeEnabled,
        )
    }
}

/** The shared files (a few names, then a count) and the text, editable until sending starts. */
@Composable
internal fun SharePayload(
    draft: ShareDraft,
    fileNames: List<String>,
    onText: (String) -> Unit,
    canEdit: Boolean,
    textTooLong: Boolean,
) {
    val colors = WelveTecThemeTokens.colors
    val files = draft.content.files
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (files.isNotEmpty()) {
            // The count line is only added for two or more files; a single file shows its name
            // alone.
            if (files.size > 1) {
                Text(stringResource(R.string.share_files_count, files.size), color = colors.mutedForeground, style = MaterialTheme.typography.labelLarge)
            }
            // At most three rows are drawn. With five files, indices 0 to 2 get rows and the line
            // below reports 2 more.
            files.indices.take(SHOWN_FILE_NAMES).forEach { index ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_paperclip),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (index < draft.sentFiles) colors.online else colors.mutedForeground,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        fileNames.getOrNull(index)?.takeIf { it.isNotBlank() } ?: stringResource(R.string.share_file_number, index + 1),
                        color = colors.foreground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (files.size > SHOWN_FILE_NAMES) {
                Text(stringResource(R.string.share_more_files, files.size - SHOWN_FILE_NAMES), color = colors.mutedForeground)
            }
        }
        // With files the text goes out as the caption of the first one.
        GlassField(
            value = draft.content.text,
            onValueChange = { if (canEdit) onText(it) },
            placeholder = stringResource(if (files.isEmpty()) R.string.share_text else R.string.share_caption),
            modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
            singleLine = false,
        )
        // The warning appears alongside the field but does not block typing; SharePicker uses the
        // same flag to turn sending off.
        if (textTooLong) {
            Text(stringResource(R.string.share_text_limit), color = colors.danger, fontSize = 13.sp)
        }
    }
}

/** The chat search; the keyboard's search key only closes the keyboard, as results follow typing. */
@Composable
internal fun ShareQuery(
    draft: ShareDraft,
    focus: FocusManager,
    filter: MutableState<String>,
    shape: RoundedCornerShape,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(colors.muted)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ImageVector.vectorResource(R.drawable.ic_mw_search), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.mutedForeground)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f)) {
            BasicTextField(
                value = filter.value,
                onValueChange = { filter.value = it },
                modifier = Modifier.fillMaxWidth(),
                // The target cannot change while sending, so neither can the search.
                enabled = !draft.sending,
                singleLine = true,
                textStyle = TextStyle(color = colors.foreground, fontSize = 16.sp),
                cursorBrush = SolidColor(colors.brand),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
            )
            // The placeholder is drawn in the same box over the empty field and disappears with
            // the first character.
            if (filter.value.isEmpty()) {
                Text(stringResource(R.string.share_find_chat), color = colors.mutedForeground, fontSize = 16.sp)
            }
        }
    }
}

/**
 * A blank query means there are no chats at all; otherwise the search matched nothing.
 */
@Composable
internal fun ShareEmpty(query: String, colors: WelveTecColors) {
    Text(
        stringResource(if (query.isBlank()) R.string.share_no_chats else R.string.share_no_matches),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = colors.mutedForeground,
    )
}

@Composable
internal fun ShareTargetItem(
    target: ShareTarget,
    draft: ShareDraft,
    canEdit: Boolean,
    focus: FocusManager,
    onSelect: (String) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // Selection is decided by comparing the draft's target id with this chat's id, so only that
    // row is shown as chosen.
    val selected = draft.target == target.chat.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .background(if (selected) colors.muted else colors.background)
            .selectable(
                selected = selected,
                enabled = canEdit,
                role = Role.RadioButton,
                onClick = {
                    focus.clearFocus()
                    onSelect(target.chat.id)
                },
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The saved chat gets a bookmark tile instead of an avatar, since it has no peer.
        if (target.saved) {
            Box(
                Modifier.size(44.dp).clip(WelveTecShapes.surface).background(colors.brand),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ImageVector.vectorResource(R.drawable.ic_mw_bookmark), contentDescription = null, tint = colors.brandForeground, modifier = Modifier.size(20.dp))
            }
        } else {
            Avatar(
                seed = target.chat.id,
                name = target.name,
                avatarUrl = target.chat.avatarUrl ?: target.peer?.avatarUrl,
                size = 44.dp,
                profileColor = target.peer?.profileColor,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(target.name, color = colors.foreground, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank usernames are skipped so no bare "@" line appears.
            target.peer?.username?.takeIf { it.isNotBlank() }?.let {
                Text("@$it", color = colors.mutedForeground, fontSize = 13.sp, maxLines = 1)
            }
        }
        // With a null onClick the radio button takes no touches itself; the whole row's selectable
        // modifier handles clicks and accessibility.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = canEdit,
            colors = RadioButtonDefaults.colors(selectedColor = colors.brand),
        )
    }
}

/** How far a multi-file send got, and whether it failed. */
@Composable
internal fun ShareStatus(draft: ShareDraft) {
    val colors = WelveTecThemeTokens.colors
    val total = draft.content.files.size
    // Progress appears only for multi-file shares where at least one file went out, for example 2
    // of 5, both during sending and after a failure.
    if ((draft.sending || draft.failed) && total > 1 && draft.sentFiles > 0) {
        Text(stringResource(R.string.share_sent_progress, draft.sentFiles, total), color = colors.mutedForeground, fontSize = 13.sp)
    }
    // The failure text differs depending on whether any file was already sent. It is hidden while
    // a retry is running.
    if (draft.failed && !draft.sending) {
        Text(
            stringResource(if (draft.sentFiles > 0) R.string.share_send_failed else R.string.share_failed_retry),
            color = colors.danger,
            fontSize = 13.sp,
        )
    }
}
