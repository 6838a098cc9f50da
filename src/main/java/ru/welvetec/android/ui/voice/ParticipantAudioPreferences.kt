/*
 * Persists each participant's audio settings per account and user in private shared preferences,
 * under three keys sharing one prefix. Reads default to 100, 100 and unmuted when nothing is
 * stored, and clamp volumes to 0 through MAX_PARTICIPANT_VOLUME.
 */
package ru.welvetec.android.ui.voice

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ParticipantAudioPreferences @Inject constructor(
    @ApplicationContext context: Context
) {
    private val preferences = context.getSharedPreferences("participant_audio", Context.MODE_PRIVATE)

    fun read(accountId: String, userId: String): ParticipantAudio {
        // For account "a" and user "u" the keys become "a/u/voice", "a/u/screen" and "a/u/muted".
        val key = "$accountId/$userId"
        return ParticipantAudio(
            voice = preferences.getInt("$key/voice", 100).coerceIn(0, MAX_PARTICIPANT_VOLUME),
            screen = preferences.getInt("$key/screen", 100).coerceIn(0, MAX_PARTICIPANT_VOLUME),
            muted = preferences.getBoolean("$key/muted", false)
        )
    }

    fun save(accountId: String, userId: String, audio: ParticipantAudio) {
        val key = "$accountId/$userId"
        // Compares with the clamped, defaulted read, so saving an unchanged setting writes
        // nothing.
        if (audio == read(accountId, userId)) return
        preferences.edit()
            .putInt("$key/voice", audio.voice)
            .putInt("$key/screen", audio.screen)
            .putBoolean("$key/muted", audio.muted)
            .apply()
    }
}
