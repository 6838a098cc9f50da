/*
 * Lists every settings section, including Audio, which no group holds.
 */
package ru.welvetec.android.ui.settings

enum class SettingsSection { Profile, Notifications, Appearance, Stickers, Audio, Language, Privacy, Devices, Performance, Data, About }
