/*
 * Stores a participant's voice and screen volume percentages; muting silences only the voice gain.
 */
package ru.welvetec.android.ui.voice

data class ParticipantAudio(
    val voice: Int = 100,
    val screen: Int = 100,
    val muted: Boolean = false
) {
    fun gain(screenTrack: Boolean): Double =
        if (screenTrack) screen / 100.0 else if (muted) 0.0 else voice / 100.0
}
