/*
 * Retrofit suspend endpoints for invites: create a token for a chat, then resolve or join using
 * that token.
 */
package ru.welvetec.core.network.api

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface InvitesApi {
    /**
     * Returns the token that resolve and join take as their path value.
     */
    @POST("invites/create/{chatId}")
    suspend fun create(
        @Path("chatId") chatId: String,
    ): InviteTokenResponse

    @GET("invites/resolve/{token}")
    suspend fun resolve(
        @Path("token") token: String,
    ): InvitePreview

    @POST("invites/join/{token}")
    suspend fun join(
        @Path("token") token: String,
    ): InviteJoinResponse
}
