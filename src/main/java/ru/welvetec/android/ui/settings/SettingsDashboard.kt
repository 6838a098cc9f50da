/*
 * The settings dashboard: the sections grouped by SettingsGroup, filtered by the search text, plus
 * the banners around them (update available, offline).
 */
package ru.welvetec.android.ui.settings

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.android.update.AppUpdateCard
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

/**
 * Title for each section, used by the dashboard rows, the search and the section header. The when
 * has no else, so a new SettingsSection entry must be added here before the code compiles.
 */
@get:StringRes
internal val SettingsSection.titleRes: Int
    get() = when (this) {
        SettingsSection.Profile -> R.string.settings_profile
        SettingsSection.Notifications -> R.string.settings_notifications
        SettingsSection.Appearance -> R.string.settings_appearance
        SettingsSection.Stickers -> R.string.settings_stickers
        SettingsSection.Audio -> R.string.settings_audio
        SettingsSection.Language -> R.string.settings_language
        SettingsSection.Privacy -> R.string.settings_privacy
        // Devices takes its title, description and keywords from the settings_sessions strings.
        SettingsSection.Devices -> R.string.settings_sessions
        SettingsSection.Performance -> R.string.settings_performance
        SettingsSection.Data -> R.string.settings_data
        SettingsSection.About -> R.string.settings_about
    }

@get:StringRes
private val SettingsSection.descriptionRes: Int
    get() = when (this) {
        SettingsSection.Profile -> R.string.settings_profile_desc
        SettingsSection.Notifications -> R.string.settings_notifications_desc
        SettingsSection.Appearance -> R.string.settings_appearance_desc
        SettingsSection.Stickers -> R.string.settings_stickers_desc
        SettingsSection.Audio -> R.string.settings_audio_desc
        SettingsSection.Language -> R.string.settings_language_desc
        SettingsSection.Privacy -> R.string.settings_privacy_desc
        SettingsSection.Devices -> R.string.settings_sessions_desc
        SettingsSection.Performance -> R.string.settings_performance_desc
        SettingsSection.Data -> R.string.settings_data_desc
        SettingsSection.About -> R.string.settings_about_desc
    }

/**
 * Search words per section. They are only searched, never displayed, and matches also tries each
 * comma-separated piece on its own.
 */
@get:StringRes
private val SettingsSection.keywordsRes: Int
    get() = when (this) {
        SettingsSection.Profile -> R.string.settings_profile_keywords
        SettingsSection.Notifications -> R.string.settings_notifications_keywords
        SettingsSection.Appearance -> R.string.settings_appearance_keywords
        SettingsSection.Stickers -> R.string.settings_stickers_keywords
        SettingsSection.Audio -> R.string.settings_audio_keywords
        SettingsSection.Language -> R.string.settings_language_keywords
        SettingsSection.Privacy -> R.string.settings_privacy_keywords
        SettingsSection.Devices -> R.string.settings_sessions_keywords
        SettingsSection.Performance -> R.string.settings_performance_keywords
        SettingsSection.Data -> R.string.settings_data_keywords
        SettingsSection.About -> R.string.settings_about_keywords
    }

/**
 * Drawable shown on each dashboard row.
 */
@get:DrawableRes
private val SettingsSection.iconRes: Int
    get() = when (this) {
        SettingsSection.Profile -> R.drawable.ic_mw_user
        SettingsSection.Notifications -> R.drawable.ic_mw_bell
        SettingsSection.Appearance -> R.drawable.ic_mw_palette
        SettingsSection.Stickers -> R.drawable.ic_mw_sticker
        SettingsSection.Audio -> R.drawable.ic_mw_mic
        SettingsSection.Language -> R.drawable.ic_mw_globe
        SettingsSection.Privacy -> R.drawable.ic_mw_shield
        SettingsSection.Devices -> R.drawable.ic_mw_smartphone
        SettingsSection.Performance -> R.drawable.ic_mw_monitor
        SettingsSection.Data -> R.drawable.ic_mw_server
        SettingsSection.About -> R.drawable.ic_mw_info
    }

/** Sections that edit the account's own data and so need the server; they get the offline notice. */
internal val accountPreferencesSections: Set<SettingsSection> = setOf(
    SettingsSection.Profile,
    SettingsSection.Notifications,
    SettingsSection.Appearance,
    SettingsSection.Stickers,
    SettingsSection.Audio,
    SettingsSection.Privacy,
    SettingsSection.Devices,
)

/** True when [query] is blank or found, ignoring case, in one of [texts]. */
private fun matches(query: String, texts: List<String>): Boolean {
    // Surrounding spaces are dropped first, so a query made only of spaces counts as blank and
    // keeps every section.
    val needle = query.trim()
    if (needle.isEmpty()) return true
    // A hit is a case-insensitive substring of a whole text or a prefix of one comma-separated
    // piece. For the query "mic" and a keywords text "voice, Microphone", the substring test
    // already succeeds.
    return texts.any { text ->
        text.contains(needle, ignoreCase = true) ||
            text.split(',').any { it.trim().startsWith(needle, ignoreCase = true) }
    }
}

/**
 * The dashboard's sections for [query], by group and in group order; groups with no match are
 * left out. A section matches on its title, description or keywords. Stickers also matches on the
 * audio texts, since the two share one page; Performance is left out when the device offers no
 * performance settings.
 */
@Composable
internal fun matchingSettingsSections(query: String, performanceAvailable: Boolean): Map<SettingsGroup, List<SettingsSection>> {
    // Read so the texts follow a language change.
    LocalConfiguration.current
    // Plain Resources lookups let the local texts function, which is not composable, be called
    // from inside the filter lambda; every call resolves the three strings again.
    val resources = LocalContext.current.resources
    fun texts(section: SettingsSection) = listOf(
        resources.getString(section.titleRes),
        resources.getString(section.descriptionRes),
        resources.getString(section.keywordsRes),
    )
    // LinkedHashMap keeps insertion order, which is SettingsGroup.entries order, so the groups
    // appear in declaration order and the sections in each group's own list order.
    val result = LinkedHashMap<SettingsGroup, List<SettingsSection>>()
    SettingsGroup.entries.forEach { group ->
        val found = group.sections.filter { section ->
            when (section) {
                // With performanceAvailable false, Performance is dropped for every query, blank
                // included; otherwise it is searched like the rest.
                SettingsSection.Performance -> performanceAvailable && matches(query, texts(section))
                // Six texts are searched for Stickers, so a query found only in the Audio texts
                // keeps both Audio and Stickers in the result.
                SettingsSection.Stickers -> matches(query, texts(section) + texts(SettingsSection.Audio))
                else -> matches(query, texts(section))
            }
        }
        // A group is added only with at least one match. An empty map therefore means nothing
        // matched, and sectionList then shows its nothing-found line unless the notes shortcut is
        // present.
        if (found.isNotEmpty()) result[group] = found
    }
    return result
}

/** The notes shortcut is found by its title or the notes keywords, never for a blank query. */
@Composable
internal fun notesMatch(query: String): Boolean {
    // Unlike matches, which accepts any blank query, this returns false for one, so the shortcut
    // appears only while searching.
    if (query.isBlank()) return false
    // The strings come from stringResource, so the result follows the current locale on
    // recomposition.
    return matches(query, listOf(stringResource(R.string.notes_title), stringResource(R.string.settings_notes_keywords)))
}

/**
 * The dashboard rows: one card per group under its title. The Profile row shows the signed-in
 * user. [onOpenNotes] adds the notes shortcut when the search found it.
 */
internal fun LazyListScope.sectionList(
    groups: Map<SettingsGroup, List<SettingsSection>>,
    user: User?,
    onOpenNotes: (() -> Unit)?,
    onOpen: (SettingsSection) -> Unit,
) {
    // Only when no group matched and no notes shortcut is passed does the list show the single
    // nothing-found line instead of rows.
    if (groups.isEmpty() && onOpenNotes == null) {
        item(key = "settings-nothing-found") {
            // Muted, centred text with extra-large vertical padding takes the place of the cards.
            Text(
                text = stringResource(R.string.settings_nothing_found),
                modifier = Modifier.fillMaxWidth().padding(vertical = WelveTecThemeTokens.spacing.xl),
                color = WelveTecThemeTokens.colors.mutedForeground,
                textAlign = TextAlign.Center,
            )
        }
        // Returning here skips both the group loop and the notes item.
        return
    }
    // Each group is one lazy item keyed by its name, so a group keeps its identity while the
    // search adds or removes other groups.
    groups.forEach { (group, sections) ->
        item(key = "group-${group.name}") {
            Column {
                SectionHeader(stringResource(group.titleRes))
                // All matching sections of a group share one card, which grows or shrinks with the
                // search.
                ProfileCard {
                    sections.forEach { section ->
                        val profileUser = user.takeIf { section == SettingsSection.Profile }
                        // profileUser is non-null only on the Profile row with a signed-in user. A
                        // blank bestName or username falls back to the section's own title or
                        // description, and a username such as user_1 is shown as @user_1.
                        SettingsRow(
                            title = profileUser?.bestName?.takeIf(String::isNotBlank) ?: stringResource(section.titleRes),
                            description = profileUser?.username?.takeIf(String::isNotBlank)?.let { "@$it" }
                                ?: stringResource(section.descriptionRes),
                            icon = section.iconRes,
                            onClick = { onOpen(section) },
                            leading = profileUser?.let { signedIn ->
                                {
                                    // Only the Profile row with a user gets this avatar slot;
                                    // every other row passes null for leading.
                                    Avatar(
                                        seed = signedIn.id,
                                        name = signedIn.bestName,
                                        avatarUrl = signedIn.avatarUrl,
                                        size = 44.dp,
                                        profileColor = signedIn.profileColor,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
    // The notes shortcut comes after all groups in its own card, and it still appears when no
    // group matched.
    if (onOpenNotes != null) {
        item(key = "notes") {
            ProfileCard {
                SettingsRow(
                    title = stringResource(R.string.notes_title),
                    description = null,
                    icon = R.drawable.ic_mw_sticky_note,
                    onClick = onOpenNotes,
                )
            }
        }
    }
}

/** Notice under an account section while the settings can't reach the server. */
@Composable
internal fun OfflineSettingsBanner() {
    val colors = WelveTecThemeTokens.colors
    ProfileCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it already states the
            // notice.
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_wifi_off),
                contentDescription = null,
                tint = colors.mutedForeground,
                modifier = Modifier.size(20.dp),
            )
            Text(stringResource(R.string.settings_offline_state), color = colors.mutedForeground)
        }
    }
}

/** The update card on top of the dashboard while a newer version is known. */
@Composable
internal fun AppUpdateBanner(updater: AppUpdater, update: UpdateState) {
    // Same body as AppUpdateRow; which update states reach each of them is decided by the caller.
    AppUpdateCard(updater, update)
}

/** The update card in About, in every update state. */
@Composable
internal fun AppUpdateRow(updater: AppUpdater, update: UpdateState) {
    AppUpdateCard(updater, update)
}
