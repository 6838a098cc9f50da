/*
 * Retrofit suspend endpoints for chat messages. Reads are keyed by chat id: history, sync pages,
 * pinned, search, media and the messages around one message. Edits, deletes and reactions are
 * keyed by message id instead. Drafts are read and saved per chat.
 */
package ru.welvetec.core.network.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.welvetec.core.model.Message
import ru.welvetec.core.model.Reaction

interface MessagesApi {
    /**
     * When before is null, Retrofit leaves it out of the query, so the newest 50 messages are
     * requested unless the caller says otherwise.
     */
    @GET("messages/{chatId}")
    suspend fun history(
        @Path("chatId") chatId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
    ): List<Message>

    /**
     * afterSequence must be given, as a String; the limit defaults to 500, ten times the history
     * default.
     */
    @GET("messages/{chatId}/sync")
    suspend fun sync(
        @Path("chatId") chatId: String,
        @Query("afterSequence") afterSequence: String,
        @Query("limit") limit: Int = 500,
    ): MessageSyncPage

    @GET("messages/{chatId}/pinned")
    suspend fun pinned(@Path("chatId") chatId: String): List<Message>

    @GET("messages/{chatId}/search")
    suspend fun search(@Path("chatId") chatId: String, @Query("q") query: String): List<Message>

    @GET("messages/{chatId}/media")
    suspend fun media(@Path("chatId") chatId: String, @Query("limit") limit: Int = 300): List<Message>

    @GET("messages/{chatId}/around/{messageId}")
    suspend fun around(@Path("chatId") chatId: String, @Path("messageId") messageId: String): List<Message>

    @PATCH("messages/{messageId}")
    suspend fun edit(@Path("messageId") messageId: String, @Body body: EditMessageRequest): Message

    @DELETE("messages/{messageId}")
    suspend fun delete(@Path("messageId") messageId: String): DeletedMessageResponse

    @POST("messages/{messageId}/reactions")
    suspend fun addReaction(@Path("messageId") messageId: String, @Body body: ReactionRequest): List<Reaction>

    /**
     * Retrofit percent-encodes the emoji because it is a path segment.
     */
    @DELETE("messages/{messageId}/reactions/{emoji}")
    suspend fun removeReaction(@Path("messageId") messageId: String, @Path("emoji") emoji: String): List<Reaction>

    /**
     * The extra drafts segment keeps this route apart from the history route, messages/{chatId}.
     */
    @GET("messages/drafts/{chatId}")
    suspend fun draft(@Path("chatId") chatId: String): DraftRequest

    /**
     * The body uses the same DraftRequest type that draft returns.
     */
    @POST("messages/drafts/{chatId}")
    suspend fun saveDraft(@Path("chatId") chatId: String, @Body body: DraftRequest): OkResponse
}
