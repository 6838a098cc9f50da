/*
 * Retrofit suspend endpoints for music. They list tracks, search a catalog, add an external track
 * from a request body and delete a track by id.
 */
package ru.welvetec.core.network.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MusicApi {
    @GET("music/tracks")
    suspend fun tracks(): List<MusicTrack>

    /**
     * The page number starts at 1, and the provider is "deezer" unless the caller passes another
     * one.
     */
    @GET("music/catalog")
    suspend fun catalog(
        @Query("q") query: String,
        @Query("page") page: Int = 1,
        @Query("provider") provider: String = "deezer",
    ): MusicCatalogResponse

    @POST("music/tracks/external")
    suspend fun addExternal(@Body body: MusicExternalRequest): MusicTrack

    @DELETE("music/tracks/{id}")
    suspend fun delete(@Path("id") trackId: String): OkResponse
}
