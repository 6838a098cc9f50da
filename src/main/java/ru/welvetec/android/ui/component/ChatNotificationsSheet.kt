/*
 * Renders a chat's notification settings sheet: a radio group of mute options plus switches for
 * mentions-only (groups only) and message preview, then sends just the changed fields through
 * onSave. The current mute state is derived from the chat, and a timed mute switches the state
 * back to Off when its deadline passes. Every edit is held as a nullable pending value, so null
 * means "untouched, use the chat's value". The apply button enables only when at least one field
 * differs.
 */
package ru.welvetec.android.ui.component

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.api.NotificationsRequest

@Composable
fun ChatNotificationsSheet(
    chat: ChatSummary,
    title: String,
    onSave: (NotificationsRequest) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    // Parses muteUntil as an ISO-8601 instant into epoch millis. If the text is missing or cannot
    // be parsed, deadline is null, which reads as no timed mute.
    val deadline = remember(chat.muteUntil) {
        chat.muteUntil?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    }
    // True while a timed mute is running; switches to false once the deadline passes.
    val timedPause by produceState(deadline != null && deadline > System.currentTimeMillis(), deadline) {
        // With a null deadline, millisLeft is negative, so the state stays false. For a deadline
        // 90,000 ms away, it suspends 90 s, then sets false. A new deadline restarts this
        // producer.
        val millisLeft = (deadline ?: 0L) - System.currentTimeMillis()
        value = millisLeft > 0L
        if (value) delay(millisLeft)
        value = false
    }
    // A running timed mute maps to null because no radio option stands for "until this moment". In
    // that case no radio button is shown as selected until the user picks one.
    val currentPause = when {
        chat.muted -> NotificationPause.Indefinite
        !timedPause -> NotificationPause.Off
        else -> null
    }
    // Keyed on chat.id, so pending edits reset when a different chat is shown and survive
    // recreation through saved state.
    var selected by rememberSaveable(chat.id) { mutableStateOf<NotificationPause?>(null) }
    var pendingMentionsOnly by rememberSaveable(chat.id) { mutableStateOf<Boolean?>(null) }
    var pendingShowPreview by rememberSaveable(chat.id) { mutableStateOf<Boolean?>(null) }
    // A toggle the user has not touched falls back to the chat's stored value.
    val mentionsOnly = pendingMentionsOnly ?: chat.mentionsOnly
    val showPreview = pendingShowPreview ?: chat.showPreview
    // Picking the option that already matches the current state does not count as a change. For
    // example, Off on an unmuted chat leaves apply disabled.
    val muteChanged = selected != null && selected != currentPause
    // Mentions-only can only change for groups, since its switch is rendered only when
    // chat.isGroup.
    val mentionsChanged = chat.isGroup && mentionsOnly != chat.mentionsOnly
    val previewChanged = showPreview != chat.showPreview
    GlassActionSheet(onDismiss, colors.card.copy(alpha = 0.88f)) {
            // The weight with fill = false lets this content take no more than the remaining space
            // and scroll inside it. This keeps the button row below in view.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                Text(stringResource(R.string.chat_alerts_title), Modifier.padding(top = 8.dp), colors.foreground, style = MaterialTheme.typography.titleLarge)
                Text(title, color = colors.mutedForeground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The deadline text appears only for a running timed mute. An indefinite mute
                // hides it even when a future deadline is also present.
                if (timedPause && !chat.muted && deadline != null) {
                    Text(stringResource(R.string.chat_alerts_until, DateUtils.formatDateTime(context, deadline, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)), Modifier.padding(top = 8.dp), colors.foreground, style = MaterialTheme.typography.bodySmall)
                }
                Column(Modifier.padding(top = 8.dp).selectableGroup()) {
                    NotificationPause.entries.forEach { option ->
                        val active = (selected ?: currentPause) == option
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .selectable(active, role = Role.RadioButton) { selected = option },
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With a null onClick, the Row's selectable handles both taps and
                            // accessibility, so the whole row is one target.
                            RadioButton(selected = active, onClick = null)
                            Text(stringResource(option.label), color = colors.foreground)
                        }
                    }
                }
                if (chat.isGroup) {
                    NotificationToggle(R.string.chat_alerts_mentions, mentionsOnly) { pendingMentionsOnly = it }
                    Text(
                        stringResource(R.string.chat_alerts_mentions_hint), Modifier.padding(bottom = 4.dp),
                        color = colors.mutedForeground, style = MaterialTheme.typography.bodySmall
                    )
                }
                NotificationToggle(R.string.chat_alerts_preview, showPreview) { pendingShowPreview = it }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = colors.foreground)) {
                    Text(stringResource(R.string.action_cancel))
                }
                PrimaryButton(
                    stringResource(R.string.chat_alerts_apply),
                    onClick = {
                        val muteRequest = if (muteChanged) {
                            val option = selected
                            // Indefinite is sent as 0L and Off as null. A timed option becomes an
                            // absolute epoch-millis deadline: with 8 hours it is now + 8 ×
                            // 3,600,000 = now + 28,800,000 ms.
                            val until = when (option) {
                                null, NotificationPause.Off -> null
                                NotificationPause.Indefinite -> 0L
                                else -> System.currentTimeMillis() + option.hours * 3_600_000L
                            }
                            NotificationsRequest.mute(until)
                        } else NotificationsRequest()
                        onSave(
                            muteRequest.copy(
                                mentionsOnly = if (mentionsChanged) mentionsOnly else null,
                                showPreview = if (previewChanged) showPreview else null
                            )
                        )
                    },
                    enabled = muteChanged || mentionsChanged || previewChanged
                )
            }
    }
}

@Composable
private fun NotificationToggle(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(checked, role = Role.Switch, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(label), Modifier.weight(1f), color = WelveTecThemeTokens.colors.foreground)
        // Because onCheckedChange is null, the Switch only shows the state, and input is handled
        // by the Row's toggleable.
        Switch(checked, onCheckedChange = null)
    }
}
