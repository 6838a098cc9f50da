package ru.welvetec.android.ui.voice

import retrofit2.http.GET
import retrofit2.http.Query

/** Резолв ссылки для совместного просмотра. */
interface VoiceWatchApi {
    /**
     * Suspends; the link is sent as query parameter "url", URL-encoded by Retrofit.
     */
    @GET("watch/resolve")
    suspend fun resolve(@Query("url") url: String): WatchResolved
}
