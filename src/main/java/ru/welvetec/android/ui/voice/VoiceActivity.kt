package ru.welvetec.android.ui.voice

/**
 * Private top-level enum, visible only inside this file.
 */
private enum class VoiceActivity { Watch, Music }
