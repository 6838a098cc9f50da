/*
 * Retrofit suspend endpoints for link previews and chat invites. An invite token travels as a path
 * segment: GET resolves it, and POST joins the chat and returns its ChatSummary.
 */
package ru.welvetec.core.network.api

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.welvetec.core.model.ChatSummary

interface MiscApi {
    @GET("link-preview")
    suspend fun linkPreview(@Query("url") url: String): LinkPreviewResponse

    @POST("invites/create/{chatId}")
    suspend fun createInvite(@Path("chatId") chatId: String): InviteResponse

    @GET("invites/resolve/{token}")
    suspend fun resolveInvite(@Path("token") token: String): InviteResponse

    @POST("invites/join/{token}")
    suspend fun joinInvite(@Path("token") token: String): ChatSummary
}
