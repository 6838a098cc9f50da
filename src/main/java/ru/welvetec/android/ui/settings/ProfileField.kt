/*
 * Enumerates four profile fields, from display name to birthday.
 */
package ru.welvetec.android.ui.settings

internal enum class ProfileField { DisplayName, Username, Bio, Birthday }
