/*
 * Retrofit endpoints that upload media as multipart requests and suspend until the server replies.
 */
package ru.welvetec.core.network.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

interface MediaApi {

    @Multipart
    @POST("media/upload")
    suspend fun upload(@Part file: MultipartBody.Part): UploadResponse

    /**
     * Track upload sends the file, each metadata entry as its own named part, and the artwork only
     * when it is non-null.
     */
    @Multipart
    @POST("music/tracks/upload")
    suspend fun uploadTrack(
        @Part file: MultipartBody.Part,
        @PartMap metadata: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part artwork: MultipartBody.Part? = null
    ): MusicTrack
}
