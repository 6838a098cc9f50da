package ru.welvetec.android.ui.voice

/**
 * The activity open in the voice panel.
 */
internal enum class VoiceActivity { Watch, Music }
