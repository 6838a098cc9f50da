/*
 * Retrofit suspend interface covering user lookup, the caller's profile and settings, upcoming
 * birthdays and blocking, with each method issuing one HTTP call.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.welvetec.core.model.User

interface UsersApi {
    @GET("users/search")
    suspend fun search(@Query("q") query: String): List<User>

    @GET("users/{id}")
    suspend fun byId(@Path("id") userId: String): User

    @GET("users/@{username}")
    suspend fun byUsername(@Path("username") username: String): User

    @PATCH("users/me")
    suspend fun patchProfile(@Body body: ProfilePatchRequest): User

    @GET("users/me/settings")
    suspend fun settings(): Map<String, JsonElement>

    @PATCH("users/me/settings")
    suspend fun patchSettings(@Body body: Map<String, @JvmSuppressWildcards JsonElement>): Map<String, JsonElement>

    @GET("users/birthdays/upcoming")
    suspend fun upcomingBirthdays(): List<User>

    /**
     * Omitted arguments request page 1 with 40 entries.
     */
    @GET("users/me/blocked")
    suspend fun blocked(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 40,
    ): BlockedUsersPage

    @POST("users/{id}/block")
    suspend fun block(@Path("id") userId: String): OkResponse

    @DELETE("users/{id}/block")
    suspend fun unblock(@Path("id") userId: String): OkResponse
}
