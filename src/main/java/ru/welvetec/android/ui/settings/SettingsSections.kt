/*
 * The rows of each settings section, added to the page's LazyColumn. Account preferences come from
 * the SettingsUiState and go back through the SettingsViewModel; language and performance are
 * device settings and are read and written here directly.
 */
package ru.welvetec.android.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import ru.welvetec.android.AppLanguage
import ru.welvetec.android.BuildConfig
import ru.welvetec.android.LocalDevicePerformance
import ru.welvetec.android.PerformanceMode
import ru.welvetec.android.R
import ru.welvetec.android.notifications.MESSAGE_CHANNEL
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.android.ui.component.lastSeenLabel
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.DeviceResponse

// region Profile

internal fun LazyListScope.profileSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    // Profile shows the editor first and the sign-out card last; devicesSection uses the same
    // SignOutButton under the same "sign-out" key.
    item(key = "profile") { ProfileEditor(state, viewModel) }
    item(key = "sign-out") { SignOutButton(viewModel) }
}

/**
 * Label for each ProfileField: the three text fields show theirs above the field, and Birthday's
 * heads the clickable date row.
 */
@get:androidx.annotation.StringRes
private val ProfileField.labelRes: Int
    get() = when (this) {
        ProfileField.DisplayName -> R.string.settings_display_name
        ProfileField.Username -> R.string.settings_username
        ProfileField.Bio -> R.string.settings_bio
        ProfileField.Birthday -> R.string.settings_birthday
    }

/** A stored birthday ("1990-05-17", possibly with a time after it) as a date, or null. */
private fun birthdayDate(value: String?): LocalDate? =
    value?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/**
 * Keeps one editable draft per ProfileField, seeded from the stored user. It compares the drafts
 * with the stored values to enable Save, and hands all four drafts to saveProfile in one call.
 * Birthday is edited only through the date dialog and the clear button, never typed.
 */
@Composable
private fun ProfileEditor(state: SettingsUiState, viewModel: SettingsViewModel) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    val user = state.user
    // With no user yet, only the loading note is shown and the function returns before any
    // launcher or draft is created.
    if (user == null) {
        Note(stringResource(R.string.settings_list_loading))
        return
    }
    // The picker returns null when the user backs out without choosing, so only an actual image
    // reaches setAvatar.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.setAvatar(uri)
    }
    // The drafts start from the stored profile and start again whenever a saved one arrives.
    val drafts = ProfileField.entries.associateWith { field ->
        rememberSaveable(user) {
            // Keying rememberSaveable on user throws away unsaved edits whenever a different user
            // object arrives. The String inside the MutableState survives configuration changes
            // through the automatic saver.
            mutableStateOf(
                when (field) {
                    // A null display name becomes an empty draft, matching the orEmpty used in the
                    // changed check, so an untouched field never counts as edited.
                    ProfileField.DisplayName -> user.displayName.orEmpty()
                    ProfileField.Username -> user.username
                    ProfileField.Bio -> user.bio.orEmpty()
                    // The draft is always the date part in ISO form or empty: a stored value with
                    // a time after the first 10 characters keeps only those 10, and an unparseable
                    // value gives an empty draft.
                    ProfileField.Birthday -> birthdayDate(user.birthday)?.toString().orEmpty()
                },
            )
        }
    }
    // Plain remember, so an open date dialog is not restored after the activity is recreated,
    // while the drafts are.
    var pickingBirthday by remember { mutableStateOf(false) }
    // The birthday draft is held separately because the dialog, the clear button and Save all read
    // or write it outside the text field loop.
    val birthday = drafts.getValue(ProfileField.Birthday)
    // Each comparison uses the same normalisation as the initial draft, so an untouched form gives
    // false. For example, a stored bio of null and a draft of "" are equal, and typing one letter
    // makes it true.
    val changed = drafts.getValue(ProfileField.DisplayName).value != user.displayName.orEmpty() ||
        drafts.getValue(ProfileField.Username).value != user.username ||
        drafts.getValue(ProfileField.Bio).value != user.bio.orEmpty() ||
        drafts.getValue(ProfileField.Birthday).value != birthdayDate(user.birthday)?.toString().orEmpty()

    ProfileCard {
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.md), verticalAlignment = Alignment.CenterVertically) {
            // The large avatar is seeded by the user id and falls back to bestName when there is
            // no avatarUrl.
            Avatar(seed = user.id, name = user.bestName, avatarUrl = user.avatarUrl, size = 72.dp, profileColor = user.profileColor)
            Column(Modifier.weight(1f)) {
                Text(user.bestName, color = colors.foreground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                user.email?.takeIf(String::isNotBlank)?.let { Text(it, color = colors.mutedForeground, fontSize = 13.sp) }
                // The creation timestamp goes through the same first-10-characters parse as
                // birthdays. If it cannot be parsed, the member-since line is simply left out.
                birthdayDate(user.createdAt)?.let {
                    Text(stringResource(R.string.settings_member_since, it.toString()), color = colors.mutedForeground, fontSize = 13.sp)
                }
            }
        }
        // Disabled while the view model reports busy; ImageOnly limits the system picker to
        // pictures.
        TextButton(
            onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = !state.busy,
        ) { Text(stringResource(R.string.settings_avatar_change), color = colors.brandContent) }
        AppearanceDivider()
        // Only the three text fields are built in this loop; Birthday gets its own clickable row
        // below.
        listOf(ProfileField.DisplayName, ProfileField.Username, ProfileField.Bio).forEach { field ->
            val draft = drafts.getValue(field)
            Text(stringResource(field.labelRes), color = colors.mutedForeground, fontSize = 13.sp)
            // Every change, typed or pasted, is filtered before it reaches the draft. A username
            // is stripped to ASCII letters, digits and underscores and then cut to 32, so "user
            // name!" becomes "username".
            GlassField(
                value = draft.value,
                onValueChange = { value ->
                    draft.value = when (field) {
                        // Usernames are the same letters, digits and underscores as at sign-up.
                        ProfileField.Username -> value.filter { c -> c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' }.take(32)
                        // The display name is capped at 64 characters and the bio (the else
                        // branch) at 500; pasting 70 characters into the name keeps the first 64.
                        ProfileField.DisplayName -> value.take(64)
                        else -> value.take(500)
                    }
                },
                placeholder = if (field == ProfileField.Bio) stringResource(R.string.settings_profile_bio_empty) else stringResource(R.string.settings_not_set),
                modifier = Modifier.fillMaxWidth(),
                singleLine = field != ProfileField.Bio,
            )
        }
        // The whole row, at least 48 dp tall, is the tap target that opens the date dialog.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { pickingBirthday = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(ProfileField.Birthday.labelRes), color = colors.foreground, fontSize = 16.sp)
                // A blank draft shows the not-set text instead of an empty line.
                Text(birthday.value.ifBlank { stringResource(R.string.settings_not_set) }, color = colors.mutedForeground, fontSize = 13.sp)
            }
            Icon(ImageVector.vectorResource(R.drawable.ic_mw_cake), contentDescription = null, tint = colors.mutedForeground, modifier = Modifier.size(20.dp))
        }
        // Clear appears only while a date is set. Setting the draft to "" makes changed true if a
        // birthday was stored, and Save then sends an empty birthday.
        if (birthday.value.isNotBlank()) {
            TextButton(onClick = { birthday.value = "" }) {
                Text(stringResource(R.string.settings_birthday_clear), color = colors.danger)
            }
        }
        // Save is enabled only when something differs, no request is running and the username has
        // at least 3 characters. "ab" keeps it off, and the filter above already stops anything
        // past 32.
        PrimaryButton(
            text = stringResource(R.string.settings_save),
            onClick = {
                viewModel.saveProfile(
                    displayName = drafts.getValue(ProfileField.DisplayName).value,
                    username = drafts.getValue(ProfileField.Username).value,
                    bio = drafts.getValue(ProfileField.Bio).value,
                    birthday = birthday.value,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = changed && !state.busy && drafts.getValue(ProfileField.Username).value.length >= 3,
        )
    }

    // The dialog is composed only while the flag is set, so a new picker state is built from the
    // current draft each time it opens.
    if (pickingBirthday) {
        // The draft date is turned into epoch milliseconds at UTC midnight, the form the Material3
        // DatePicker works in. A blank draft gives null, so no day is preselected.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = birthdayDate(birthday.value)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        // Confirm converts the selection back in UTC, so the chosen day round-trips unchanged
        // whatever the device time zone is. Confirming with no selection, cancelling or dismissing
        // all leave the draft as it was.
        DatePickerDialog(
            onDismissRequest = { pickingBirthday = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { millis ->
                        birthday.value = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }
                    pickingBirthday = false
                }) { Text(stringResource(R.string.settings_save)) }
            },
            dismissButton = {
                TextButton(onClick = { pickingBirthday = false }) { Text(stringResource(R.string.settings_cancel)) }
            },
        ) { DatePicker(state = picker) }
    }
}

/** Signs out of the account, after a confirmation; the server ends every session of it. */
@Composable
private fun SignOutButton(viewModel: SettingsViewModel) {
    val colors = WelveTecThemeTokens.colors
    // The confirmation flag lives in this composable, so leaving the section drops a pending
    // confirmation.
    var confirming by remember { mutableStateOf(false) }
    ProfileCard {
        SettingsRow(
            title = stringResource(R.string.settings_sign_out),
            description = null,
            icon = R.drawable.ic_mw_log_out,
            onClick = { confirming = true },
        )
    }
    // The flag is cleared before signOut is called, so the dialog closes even if signing out
    // changes the screen right away.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    viewModel.signOut()
                }) { Text(stringResource(R.string.settings_sign_out), color = colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.settings_cancel)) }
            },
            text = { Text(stringResource(R.string.settings_sign_out_confirm_body)) },
        )
    }
}

// endregion

// region Notifications

internal fun LazyListScope.notificationsSection(prefs: UserPrefs, viewModel: SettingsViewModel) {
    // Both toggles write through the view model on each change; this section has no separate save
    // step.
    item(key = "notification-prefs") {
        ProfileCard {
            ToggleRow(stringResource(R.string.settings_notif_sound), stringResource(R.string.settings_notif_sound_desc), prefs.notifSound, viewModel::setNotifSound, inDetail = true)
            AppearanceDivider()
            ToggleRow(stringResource(R.string.settings_notif_preview), stringResource(R.string.settings_notif_preview_desc), prefs.notifPreview, viewModel::setNotifPreview, inDetail = true)
        }
    }
    // The access card is its own item because it reads system state itself instead of
    // SettingsUiState.
    item(key = "notification-access") { NotificationAccessCard() }
}

/** Whether message notifications can reach the user, from the permission down to the channel. */
internal fun notificationAccess(context: Context): NotificationAccess {
    // Checks run from the broadest block to the narrowest, and the first failure wins. The runtime
    // permission exists only from Android 13, so older versions skip straight to the app-wide
    // switch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return NotificationAccess.PermissionRequired
    val manager = NotificationManagerCompat.from(context)
    // This is the app-level notification switch in system settings, which blocks every channel at
    // once.
    if (!manager.areNotificationsEnabled()) return NotificationAccess.AppDisabled
    // The channel is created with the first message notification; until then its defaults apply.
    val channel = manager.getNotificationChannelCompat(MESSAGE_CHANNEL) ?: return NotificationAccess.Enabled
    // With permission granted, the app enabled and the message channel at IMPORTANCE_LOW, the
    // result is Silent; at IMPORTANCE_NONE it is MessagesDisabled; at DEFAULT or HIGH it is
    // Enabled.
    return when {
        channel.importance == NotificationManagerCompat.IMPORTANCE_NONE -> NotificationAccess.MessagesDisabled
        channel.importance < NotificationManagerCompat.IMPORTANCE_DEFAULT -> NotificationAccess.Silent
        else -> NotificationAccess.Enabled
    }
}

@Composable
private fun NotificationAccessCard() {
    val context = LocalContext.current
    val colors = WelveTecThemeTokens.colors
    // The status is computed once when the card enters composition, then refreshed on each resume
    // and after each permission answer.
    var access by remember { mutableStateOf(notificationAccess(context)) }
    // Coming back from the system settings shows what was changed there.
    LifecycleResumeEffect(Unit) {
        access = notificationAccess(context)
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose; there is nothing
        // to undo on pause.
        onPauseOrDispose { }
    }
    // Whatever the user answers, the status is read again, because denying may leave the
    // permission still required.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        access = notificationAccess(context)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if the context is not an activity.
    val openSystemSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    ProfileCard {
        Text(stringResource(R.string.settings_notifications_messages), color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // Only Enabled uses the online colour; every other state, Silent included, is shown in the
        // danger colour.
        Text(
            stringResource(access.statusRes),
            color = if (access == NotificationAccess.Enabled) colors.online else colors.danger,
            fontSize = 14.sp,
        )
        // The SDK check is repeated so that the permission request is confined to Android 13 and
        // later, where POST_NOTIFICATIONS exists.
        if (access == NotificationAccess.PermissionRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PrimaryButton(
                text = stringResource(R.string.settings_notifications_allow),
                onClick = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        AppearanceDivider()
        // The shortcut to the system notification page is always shown, since it is the only way
        // to lift AppDisabled, MessagesDisabled or Silent.
        SettingsRow(
            title = stringResource(R.string.settings_notifications_device),
            description = stringResource(R.string.settings_android_notifications_desc),
            icon = R.drawable.ic_mw_settings,
            onClick = openSystemSettings,
        )
        Note(stringResource(R.string.settings_push_note))
    }
}

// endregion

// region Appearance, stickers, audio

internal fun LazyListScope.appearanceSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    item(key = "appearance") { AppearanceDetail(state, viewModel) }
}

@Composable
private fun AppearanceDetail(state: SettingsUiState, viewModel: SettingsViewModel) {
    val spacing = WelveTecThemeTokens.spacing
    // As with the avatar, a null result from the picker is ignored.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.setPhotoWallpaper(uri)
    }
    // The chosen category survives recreation and starts at Color.
    var category by rememberSaveable { mutableStateOf(AppearanceCategory.Color) }
    // The content object is rebuilt on each composition with the current state and the wallpaper
    // launcher, so a category's rows can open the picker.
    val content = AppearanceSectionContent(state, viewModel, wallpaperPicker)
    Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            // One chip per category, given equal widths by weight; selectableGroup lets
            // accessibility services treat them as one single-choice group.
            AppearanceCategory.entries.forEach { entry ->
                ChoiceChip(
                    label = stringResource(entry.tab),
                    selected = entry == category,
                    enabled = true,
                    onClick = { category = entry },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        SectionHeader(stringResource(category.title))
        ProfileCard {
            // The content draws only the rows of the selected category inside the shared card.
            with(content) { invoke(category) }
            // The big emoji toggle is appended only under the Chat category.
            if (category == AppearanceCategory.Chat) {
                AppearanceDivider()
                ToggleRow(stringResource(R.string.settings_big_emoji), stringResource(R.string.settings_big_emoji_desc), state.prefs.bigEmoji, viewModel::setBigEmoji, inDetail = true)
            }
        }
    }
}

internal fun LazyListScope.stickersSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    item(key = "stickers") {
        Column {
            SectionHeader(stringResource(R.string.settings_stickers))
            // Sizes are stored as the plain strings "small", "medium" and "large", and the chosen
            // string is passed straight to setStickerSize.
            PreferenceChoices(
                title = stringResource(R.string.settings_sticker_size),
                description = stringResource(R.string.settings_stickers_note),
                selectedValue = state.prefs.stickerSize,
                options = listOf(
                    "small" to stringResource(R.string.settings_sticker_small),
                    "medium" to stringResource(R.string.settings_sticker_medium),
                    "large" to stringResource(R.string.settings_sticker_large),
                ),
                enabled = true,
                onSelect = viewModel::setStickerSize,
            )
        }
    }
}

internal fun LazyListScope.audioSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    item(key = "audio") {
        Column {
            SectionHeader(stringResource(R.string.settings_audio))
            ProfileCard {
                Text(stringResource(R.string.settings_voice_recording), color = WelveTecThemeTokens.colors.mutedForeground, fontSize = 13.sp)
                // The noise suppression toggle writes through the view model when flipped.
                ToggleRow(stringResource(R.string.settings_mic_ns), stringResource(R.string.settings_mic_ns_desc), state.prefs.micNoiseSuppression, viewModel::setMicNoiseSuppression, inDetail = true)
                Note(stringResource(R.string.settings_audio_note))
            }
        }
    }
}

// endregion

// region Language

/** The app language of this device: the system's, Russian or English. */
internal fun LazyListScope.languageSection() {
    item(key = "language") {
        val context = LocalContext.current
        // The current language is read once from AppLanguage, then kept in local state so the
        // chosen option is marked as soon as it is tapped.
        var current by remember { mutableStateOf(AppLanguage.current(context)) }
        ProfileCard {
            PreferenceChoices(
                title = stringResource(R.string.settings_language),
                description = stringResource(R.string.settings_language_desc),
                selectedValue = current,
                options = listOf(
                    "" to stringResource(R.string.settings_language_system),
                    "ru" to stringResource(R.string.settings_language_ru),
                    "en" to stringResource(R.string.settings_language_en),
                ),
                enabled = true,
                onSelect = { tag ->
                    current = tag
                    AppLanguage.set(context, tag)
                },
                inDetail = true,
            )
            // The note sits under the choices, inside the same card.
            Note(stringResource(R.string.settings_language_note))
        }
    }
}

// endregion

// region Privacy

internal fun LazyListScope.privacySection(state: SettingsUiState, viewModel: SettingsViewModel) {
    item(key = "privacy-rules") {
        // All four rules offer the same three values, which are passed to setPrivacy as these
        // strings.
        val rules = listOf(
            "everyone" to stringResource(R.string.settings_privacy_everyone),
            "contacts" to stringResource(R.string.settings_privacy_contacts),
            "nobody" to stringResource(R.string.settings_privacy_nobody),
        )
        ProfileCard {
            // Each entry pairs the preference key sent to setPrivacy, plus its title and
            // description, with the value currently stored for that rule.
            listOf(
                Triple("privacyMessages", R.string.settings_privacy_messages, R.string.settings_privacy_messages_desc) to state.prefs.privacyMessages,
                Triple("privacyCalls", R.string.settings_privacy_calls, R.string.settings_privacy_calls_desc) to state.prefs.privacyCalls,
                Triple("privacyAvatar", R.string.settings_privacy_avatar, R.string.settings_privacy_avatar_desc) to state.prefs.privacyAvatar,
                Triple("privacyLastSeen", R.string.settings_privacy_last_seen, R.string.settings_privacy_last_seen_desc) to state.prefs.privacyLastSeen,
            ).forEach { (rule, selected) ->
                val (key, title, description) = rule
                PreferenceChoices(
                    title = stringResource(title),
                    description = stringResource(description),
                    selectedValue = selected,
                    options = rules,
                    enabled = true,
                    onSelect = { value -> viewModel.setPrivacy(key, value) },
                    inDetail = true,
                )
                // A divider follows every rule, the last one included, which separates it from the
                // board-invites toggle.
                AppearanceDivider()
            }
            ToggleRow(
                stringResource(R.string.settings_board_invites_link_only),
                stringResource(R.string.settings_board_invites_link_only_desc),
                state.prefs.privacyBoardInvitesLinkOnly,
                viewModel::setBoardInvitesLinkOnly,
                inDetail = true,
            )
        }
    }
    item(key = "blocked-header") { SectionHeader(stringResource(R.string.settings_blocked)) }
    when {
        // Loading and Failed are checked before emptiness, so a failed load never reads as an
        // empty blocked list. The three status items share one key because only one of them is
        // emitted.
        state.blockedStatus == SettingsListStatus.Loading -> item(key = "blocked-status") { Note(stringResource(R.string.settings_list_loading)) }
        state.blockedStatus == SettingsListStatus.Failed -> item(key = "blocked-status") {
            ListFailure(stringResource(R.string.settings_blocked_load_error), viewModel::reload)
        }
        // Rows are keyed by user id; LazyColumn requires keys to be unique, so the same id listed
        // twice would throw.
        state.blocked.isEmpty() -> item(key = "blocked-status") { Note(stringResource(R.string.settings_blocked_empty)) }
        else -> items(state.blocked, key = { "blocked-${it.id}" }) { user -> BlockedUserRow(user) { viewModel.unblock(user.id) } }
    }
}

/**
 * A note with a retry button; both lists pass viewModel.reload as the retry action.
 */
@Composable
private fun ListFailure(text: String, onRetry: () -> Unit) {
    Column {
        Note(text)
        TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry), color = WelveTecThemeTokens.colors.brandContent) }
    }
}

@Composable
private fun BlockedUserRow(user: User, onUnblock: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    ProfileCard {
        Row(horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Avatar(seed = user.id, name = user.bestName, avatarUrl = user.avatarUrl, size = 40.dp, profileColor = user.profileColor)
            Column(Modifier.weight(1f)) {
                Text(user.bestName, color = colors.foreground, fontSize = 16.sp)
                // The @handle line appears only for a non-blank username.
                if (user.username.isNotBlank()) Text("@${user.username}", color = colors.mutedForeground, fontSize = 13.sp)
            }
            // Unblocking happens on tap, with no confirmation step, unlike revoking a device.
            TextButton(onClick = onUnblock) { Text(stringResource(R.string.settings_unblock), color = colors.brandContent) }
        }
    }
}

// endregion

// region Devices

internal fun LazyListScope.devicesSection(state: SettingsUiState, viewModel: SettingsViewModel) {
    // While loading or after a failure, only a status item is shown. Otherwise every device is
    // listed, the current one included.
    when {
        state.devicesStatus == SettingsListStatus.Loading -> item(key = "devices-status") { Note(stringResource(R.string.settings_list_loading)) }
        state.devicesStatus == SettingsListStatus.Failed -> item(key = "devices-status") {
            ListFailure(stringResource(R.string.settings_sessions_offline), viewModel::reload)
        }
        else -> {
            items(state.devices, key = { "device-${it.id}" }) { device -> DeviceRow(device) { viewModel.revoke(device.id) } }
            // The empty note appears when no device other than this one exists. A list holding
            // only the current device shows that row plus the note.
            if (state.devices.none { !it.current }) item(key = "devices-empty") { Note(stringResource(R.string.settings_sessions_empty)) }
        }
    }
    // The sign-out card closes the section in every state, even while the list is loading or
    // failed.
    item(key = "sign-out") { SignOutButton(viewModel) }
}

/** The platform named in a device description, e.g. "WelveTec Android 0.5; Pixel 7" is Android. */
internal fun devicePlatform(info: String?): DevicePlatform {
    // A null description becomes "" and gives Unknown. Checks run in order and the first hit wins,
    // which settles overlaps: "iPhone; CPU iPhone OS like Mac OS X" is Ios because iphone comes
    // before mac. "Mozilla/5.0 (Windows NT 10.0)" is Windows rather than Web, and an Android agent
    // that also names Linux is Android.
    val text = info.orEmpty().lowercase()
    return when {
        "android" in text -> DevicePlatform.Android
        "iphone" in text || "ipad" in text || "ios" in text -> DevicePlatform.Ios
        "windows" in text -> DevicePlatform.Windows
        "mac" in text -> DevicePlatform.Mac
        "linux" in text -> DevicePlatform.Linux
        "mozilla" in text || "chrome" in text || "safari" in text || "firefox" in text || "web" in text -> DevicePlatform.Web
        else -> DevicePlatform.Unknown
    }
}

@Composable
private fun DeviceRow(device: DeviceResponse, onRevoke: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    // The platform picks the icon and the fallback label when the device sends no description.
    val platform = devicePlatform(device.deviceInfo)
    var confirming by remember { mutableStateOf(false) }
    ProfileCard {
        Row(horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Icon(ImageVector.vectorResource(platform.icon), contentDescription = null, tint = colors.brandContent, modifier = Modifier.size(24.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    device.deviceInfo?.takeIf(String::isNotBlank) ?: stringResource(platform.labelRes),
                    color = colors.foreground,
                    fontSize = 16.sp,
                )
                // The status line shows "this device" for the current one, the last-active time
                // when the server sent one, or otherwise a generic browser or app text chosen by
                // platform.
                Text(
                    text = when {
                        device.current -> stringResource(R.string.settings_session_this)
                        device.lastActive != null -> stringResource(R.string.settings_session_last, lastSeenLabel(device.lastActive))
                        else -> stringResource(if (platform == DevicePlatform.Web) R.string.settings_session_browser else R.string.settings_session_app)
                    },
                    color = if (device.current) colors.online else colors.mutedForeground,
                    fontSize = 13.sp,
                )
            }
            // This device is signed out with the account, never from the list.
            if (!device.current) {
                TextButton(onClick = { confirming = true }) { Text(stringResource(R.string.settings_revoke), color = colors.danger) }
            }
        }
    }
    // Revoking always passes through this dialog. The flag is cleared before onRevoke, so the
    // dialog is gone even if the row then leaves the list.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    onRevoke()
                }) { Text(stringResource(R.string.settings_revoke), color = colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.settings_cancel)) }
            },
            text = { Text(stringResource(R.string.settings_revoke_confirm_body)) },
        )
    }
}

// endregion

// region Performance, data, about

/** Performance mode of this device and the display's refresh rate. */
internal fun LazyListScope.performanceSection() {
    item(key = "performance") {
        // With no performance holder provided, the item renders nothing. The dashboard search also
        // hides the Performance row when the device offers no performance settings.
        val performance = LocalDevicePerformance.current ?: return@item
        // The state and the display rates are collected separately, so a rate change redraws the
        // rates line without changing the chosen mode.
        val state by performance.state.collectAsState()
        val rates by performance.displayRates.collectAsState()
        ProfileCard {
            // Modes travel as enum names. valueOf only ever receives names built from
            // PerformanceMode itself, so it cannot fail here.
            PreferenceChoices(
                title = stringResource(R.string.settings_performance_mode),
                selectedValue = state.mode.name,
                options = listOf(
                    PerformanceMode.Automatic.name to stringResource(R.string.settings_performance_auto),
                    PerformanceMode.Smooth.name to stringResource(R.string.settings_performance_smooth),
                    PerformanceMode.Saver.name to stringResource(R.string.settings_performance_saver),
                ),
                enabled = true,
                onSelect = { name -> performance.select(PerformanceMode.valueOf(name)) },
                inDetail = true,
            )
            // The description follows the mode currently in effect, not the last tapped option.
            Note(
                stringResource(
                    when (state.mode) {
                        PerformanceMode.Automatic -> R.string.settings_performance_auto_desc
                        PerformanceMode.Smooth -> R.string.settings_performance_smooth_desc
                        PerformanceMode.Saver -> R.string.settings_performance_saver_desc
                    },
                ),
            )
            // An extra note appears while the system battery saver is on, under the mode
            // description.
            if (state.systemSaver) Note(stringResource(R.string.settings_performance_system_saver))
            // The rates are known once the activity has applied the mode to its window.
            if (rates.currentHz > 0) {
                AppearanceDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_performance_display), Modifier.weight(1f), color = WelveTecThemeTokens.colors.foreground, fontSize = 16.sp)
                    // With a current rate of 60 and a max of 120 this shows "60 / 120"; when the
                    // max is not above the current rate, only the current rate is shown, for
                    // example "120".
                    val hz = if (rates.maxHz > rates.currentHz) "${rates.currentHz} / ${rates.maxHz}" else rates.currentHz.toString()
                    Text(stringResource(R.string.settings_performance_display_hz, hz), color = WelveTecThemeTokens.colors.mutedForeground, fontSize = 14.sp)
                }
            }
        }
    }
}

internal fun LazyListScope.dataSection() {
    // The data section holds a single item under the key "cache", which shows whatever
    // SettingsScreenItemContent draws.
    item(key = "cache") { SettingsScreenItemContent() }
}

internal fun LazyListScope.aboutSection() {
    item(key = "about") {
        val colors = WelveTecThemeTokens.colors
        ProfileCard {
            Text(stringResource(R.string.app_name), color = colors.foreground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME), color = colors.mutedForeground, fontSize = 14.sp)
            // A beta build is recognised only by the lowercase substring "beta" in the version
            // name; "Beta" would not match.
            if ("beta" in BuildConfig.VERSION_NAME) {
                Text(stringResource(R.string.settings_about_beta), color = colors.foreground, fontSize = 14.sp)
                Note(stringResource(R.string.settings_about_beta_note))
            }
        }
    }
}

// endregion
