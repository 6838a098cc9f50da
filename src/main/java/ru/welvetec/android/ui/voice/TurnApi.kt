/*
 * Retrofit endpoint that fetches TURN server credentials through a suspending GET request.
 */
package ru.welvetec.android.ui.voice

import retrofit2.http.GET

interface TurnApi { @GET("turn/credentials") suspend fun credentials(): TurnCredentials }
