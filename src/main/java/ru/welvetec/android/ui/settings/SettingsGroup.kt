/*
 * Arranges settings sections into titled groups, each holding an ordered list of sections.
 */
package ru.welvetec.android.ui.settings

import androidx.annotation.StringRes
import ru.welvetec.android.R

/**
 * Each section appears in at most one group. Audio is in none, so iterating groups never reaches
 * it.
 */
enum class SettingsGroup(@StringRes val titleRes: Int, val sections: List<SettingsSection>) {
    Account(R.string.settings_account_group, listOf(SettingsSection.Profile)),
    Chats(R.string.settings_group_chats, listOf(SettingsSection.Notifications, SettingsSection.Stickers)),
    Appearance(R.string.settings_group_appearance, listOf(SettingsSection.Appearance, SettingsSection.Language)),
    Privacy(R.string.settings_group_privacy, listOf(SettingsSection.Privacy, SettingsSection.Devices)),
    System(R.string.settings_group_system, listOf(SettingsSection.Performance, SettingsSection.Data, SettingsSection.About)),
}
