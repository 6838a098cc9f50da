/*
 * Delegates credential retrieval directly to the turn object's credentials call.
 */
package ru.welvetec.android.ui.call

import ru.welvetec.android.ui.voice.TurnCredentials

internal suspend fun DirectCallSession.fetchTurnCredentials(): TurnCredentials = turn.credentials()
