/*
 * Tracks whether a settings list is loading, ready or failed.
 */
package ru.welvetec.android.ui.settings

enum class SettingsListStatus { Loading, Ready, Failed }
