/*
 * Retrofit suspend calls that fetch two sticker catalogs and install a pack.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface StickersApi {
    @GET("stickers/my")
    suspend fun mine(): StickerCatalog

    @GET("stickers/store")
    suspend fun store(): StickerCatalog

    /**
     * The id fills the path, and the reply comes back as untyped JSON.
     */
    @POST("stickers/packs/{id}/install")
    suspend fun install(@Path("id") id: String): JsonObject
}
