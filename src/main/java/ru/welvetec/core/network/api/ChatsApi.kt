/*
 * Declares the chat REST endpoints for Retrofit, which generates the implementation at runtime,
 * and each function suspends, so callers invoke it from a coroutine. Paths are relative and
 * resolve against the Retrofit base URL, with @Path values URL-encoded before substitution. Since
 * these return plain bodies rather than Response, a non-2xx reply is thrown as an HttpException.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User

interface ChatsApi {
    /**
     * The path is fixed, so byId called with chatId "saved" would request this same URL.
     */
    @GET("chats/saved")
    suspend fun saved(): ChatSummary

    @GET("chats")
    suspend fun list(): List<ChatSummary>

    @GET("chats/{id}")
    suspend fun byId(@Path("id") chatId: String): ChatSummary

    @GET("chats/{id}/members")
    suspend fun members(@Path("id") chatId: String): List<User>

    @GET("chats/{id}/channels")
    suspend fun channels(@Path("id") chatId: String): List<Channel>

    @POST("chats")
    suspend fun create(@Body body: CreateChatRequest): ChatSummary

    /**
     * Replies with the chat's summary after the change, so callers need no follow-up byId.
     */
    @PATCH("chats/{id}")
    suspend fun update(@Path("id") chatId: String, @Body body: UpdateChatRequest): ChatSummary

    @DELETE("chats/{id}")
    suspend fun delete(@Path("id") chatId: String): OkResponse

    @POST("chats/{id}/members")
    suspend fun addMember(
        @Path("id") chatId: String,
        @Body body: AddMemberRequest,
    ): OkResponse

    /**
     * Targets an explicit userId, while leave below takes only the chat id.
     */
    @DELETE("chats/{id}/members/{userId}")
    suspend fun kickMember(
        @Path("id") chatId: String,
        @Path("userId") userId: String,
    ): OkResponse

    @PATCH("chats/{id}/members/{userId}")
    suspend fun setMemberRole(
        @Path("id") chatId: String,
        @Path("userId") userId: String,
        @Body body: MemberRoleRequest,
    ): OkResponse

    /**
     * Returns the resulting ChatNotificationSettings rather than OkResponse, so the reply can
     * replace local state.
     */
    @PATCH("chats/{id}/notifications")
    suspend fun notifications(
        @Path("id") chatId: String,
        @Body body: NotificationsRequest,
    ): ChatNotificationSettings

    /**
     * The reply is an untyped JsonObject, so callers must read its fields by name.
     */
    @PATCH("chats/{id}/archive")
    suspend fun archive(
        @Path("id") chatId: String,
        @Body body: ArchiveRequest,
    ): JsonObject

    @POST("chats/{id}/channels")
    suspend fun createChannel(
        @Path("id") chatId: String,
        @Body body: CreateChannelRequest,
    ): Channel

    @DELETE("chats/{id}/channels/{channelId}")
    suspend fun deleteChannel(
        @Path("id") chatId: String,
        @Path("channelId") channelId: String,
    ): OkResponse

    /**
     * Voice join and leave need both ids, because the voice channel is addressed inside its chat.
     */
    @POST("chats/{id}/channels/{channelId}/voice/join")
    suspend fun joinVoice(
        @Path("id") chatId: String,
        @Path("channelId") channelId: String,
    ): OkResponse

    @POST("chats/{id}/channels/{channelId}/voice/leave")
    suspend fun leaveVoice(
        @Path("id") chatId: String,
        @Path("channelId") channelId: String,
    ): OkResponse

    @POST("chats/{id}/leave")
    suspend fun leave(@Path("id") chatId: String): OkResponse
}
