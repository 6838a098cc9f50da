/*
 * Obtains TurnCredentials by delegating to the credentials call on the session's turn object.
 */
package ru.welvetec.android.ui.voice

internal class VoiceSessionCredentialsFetch(private val session: VoiceSession) {
    suspend fun execute(): TurnCredentials = session.turn.credentials()
}
