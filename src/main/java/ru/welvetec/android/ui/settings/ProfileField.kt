package ru.welvetec.android.ui.settings

/**
 * Four profile fields; declaration order fixes their ordinal values.
 */
private enum class ProfileField { DisplayName, Username, Bio, Birthday }
