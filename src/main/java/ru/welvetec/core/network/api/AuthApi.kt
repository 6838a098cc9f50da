/*
 * Declares the authentication endpoints as suspend Retrofit calls, each taking a serializable
 * body, a query or nothing and returning the decoded response. Login, two-factor completion and
 * token refresh are separate calls whose response types differ. Device listing, revocation and
 * logout-all manage sessions.
 */
package ru.welvetec.core.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import ru.welvetec.core.model.User

interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): PasswordLoginResponse

    /**
     * Sends the X-WelveTec-No-Auth header set to true; no other endpoint in this interface sets
     * it.
     */
    @Headers("X-WelveTec-No-Auth: true")
    @POST("auth/two-factor/login")
    suspend fun completeTwoFactor(@Body body: TwoFactorLoginRequest): AuthResponse

    @POST("auth/check-identifier")
    suspend fun checkIdentifier(@Body body: CheckIdentifierRequest): IdentifierResponse

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): RegistrationResponse

    @POST("auth/verify-email")
    suspend fun verifyEmail(@Body body: VerifyEmailRequest): OkResponse

    @POST("auth/resend-code")
    suspend fun resendCode(@Body body: ResendCodeRequest): OkResponse

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): OkResponse

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): OkResponse

    @POST("auth/refresh-token")
    suspend fun refresh(@Body body: RefreshRequest): AuthResponse

    @GET("auth/me")
    suspend fun me(): User

    /**
     * Retrofit omits a null query value, so the default sends no current parameter at all.
     */
    @GET("auth/devices")
    suspend fun devices(@Query("current") currentDeviceId: String? = null): List<DeviceResponse>

    @POST("auth/devices/revoke")
    suspend fun revokeDevice(@Body body: RevokeDeviceRequest): OkResponse

    @POST("auth/logout-all")
    suspend fun logoutAll(): OkResponse
}
