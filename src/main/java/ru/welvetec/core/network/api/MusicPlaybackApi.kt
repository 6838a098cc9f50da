/*
 * Retrofit endpoints for playback: one fetches a track's stream response by its library id, the
 * other looks up lyrics by title, artist, album and duration in seconds.
 */
package ru.welvetec.core.network.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MusicPlaybackApi {
    @GET("music/tracks/{id}/stream")
    suspend fun stream(@Path("id") trackId: String): MusicStreamResponse

    @GET("music/lyrics")
    suspend fun lyrics(
        @Query("title") title: String,
        @Query("artist") artist: String,
        @Query("album") album: String,
        @Query("duration") durationSeconds: Double,
    ): MusicLyricsResult
}
