/*
 * Sets the upper bound, in percent, for participant volume levels.
 */
@file:JvmName("ParticipantAudioKt")

package ru.welvetec.android.ui.voice

internal const val MAX_PARTICIPANT_VOLUME = 300
