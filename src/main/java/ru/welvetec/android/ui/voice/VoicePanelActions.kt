/*
 * Groups the callbacks a voice panel calls into one value. Each defaults to a no-op, so a caller
 * passes only the handlers it supports, and an unset action does nothing when triggered.
 */
package ru.welvetec.android.ui.voice

/**
 * As a data class, two instances compare equal only when they hold the same lambda instances,
 * since lambdas compare by reference.
 */
data class VoicePanelActions(
    val join: () -> Unit = {},
    val mute: () -> Unit = {},
    val deafen: () -> Unit = {},
    val leave: () -> Unit = {},
    val screenShare: () -> Unit = {},
    val startWatch: (String) -> Unit = {},
    val toggleWatching: () -> Unit = {},
    val camera: () -> Unit = {},
    val watchPlayback: () -> Unit = {},
    val seekWatch: (Long) -> Unit = {},
    val stopWatch: () -> Unit = {},
    val openMusic: () -> Unit = {},
    val chooseMusic: (String) -> Unit = {},
    val toggleListening: () -> Unit = {},
    val musicPlayback: () -> Unit = {},
    val musicNext: () -> Unit = {},
    val musicQueue: (String, Boolean) -> Unit = { _, _ -> },
    val musicReview: (String, Boolean) -> Unit = { _, _ -> },
    val stopMusic: () -> Unit = {}
)
