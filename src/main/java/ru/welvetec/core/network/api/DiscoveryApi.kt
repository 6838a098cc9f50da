/*
 * Retrofit suspend endpoints for chat folders, common groups, global message search and link
 * previews, each returning the decoded response body.
 */
package ru.welvetec.core.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface DiscoveryApi {
    @GET("users/me/chat-folders")
    suspend fun folders(): FolderDocument

    /**
     * Sends the whole folder document as the body and returns the document the server sends back.
     */
    @PATCH("users/me/chat-folders")
    suspend fun saveFolders(@Body document: FolderDocument): FolderDocument

    @GET("users/{id}/common-groups")
    suspend fun commonGroups(@Path("id") userId: String): List<CommonGroup>

    @GET("messages/search/global")
    suspend fun messages(@Query("q") query: String): List<MessageSearchHit>

    @GET("link-preview")
    suspend fun linkPreview(@Query("url") url: String): LinkPreview
}
