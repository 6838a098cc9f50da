/*
 * Hilt wiring for HTTP: one Json configuration, one logging interceptor, and two OkHttpClient and
 * Retrofit pairs, all built through the private retrofit() helper. The @Named refresh qualifier
 * keeps the refresh client, Retrofit and AuthApi apart from the unqualified ones. Every other API
 * interface is created from the unqualified Retrofit. Both Retrofits share the base URL, the JSON
 * converter and the account-aware call factory, so they differ only in the client each one wraps.
 */
package ru.welvetec.core.network.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create
import ru.welvetec.core.network.BuildConfig
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.AuthApi
import ru.welvetec.core.network.api.ChatsApi
import ru.welvetec.core.network.api.InvitesApi
import ru.welvetec.core.network.api.MediaApi
import ru.welvetec.core.network.api.MessagesApi
import ru.welvetec.core.network.api.MiscApi
import ru.welvetec.core.network.api.MusicApi
import ru.welvetec.core.network.api.StickersApi
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.AccountCallFactory
import ru.welvetec.core.network.auth.AccountInterceptor
import ru.welvetec.core.network.auth.AuthInterceptor
import ru.welvetec.core.network.auth.TokenAuthenticator

/**
 * Two stacks: the refresh stack (no Authorization, no authenticator) serves only auth/refresh-token;
 * the main stack adds the access token and refreshes it once on a 401. Both tag every call with
 * the account that made it.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Every refresh binding must carry this qualifier; without it they would clash with the
     * unqualified main-stack bindings of the same types.
     */
    private const val REFRESH = "refresh"

    @Provides @Singleton
    fun provideJson(): Json = Json {
        // Server fields that have no matching property are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, which lets ProfilePatchRequest send only the
        // fields that are set; a missing nullable field decodes as null.
        explicitNulls = false
        // A JSON null for a non-null property that has a default, such as User.username, decodes
        // as that default instead of throwing.
        coerceInputValues = true
        // Non-null defaults such as empty strings are still written; null defaults are still
        // omitted because explicitNulls is off.
        encodeDefaults = true
    }

    @Provides @Singleton
    fun provideLogging(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only the request and response lines, with no headers or bodies; release
        // builds log nothing.
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * The AccountInterceptor is created here rather than injected; with no auth interceptor and no
     * authenticator, a 401 on this client goes back to the caller unchanged.
     */
    @Provides @Singleton @Named(REFRESH)
    fun provideRefreshClient(logging: HttpLoggingInterceptor): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AccountInterceptor())
        .addInterceptor(logging)
        .build()

    @Provides @Singleton @Named(REFRESH)
    fun provideRefreshRetrofit(@Named(REFRESH) client: OkHttpClient, json: Json): Retrofit = retrofit(client, json)

    @Provides @Singleton @Named(REFRESH)
    fun provideRefreshAuthApi(@Named(REFRESH) retrofit: Retrofit): AuthApi = retrofit.create()

    /**
     * OkHttp calls the authenticator on a 401 response. The auth interceptor is added before
     * logging, so the logged request is the one it has already modified.
     */
    @Provides @Singleton
    fun provideOkHttpClient(
        logging: HttpLoggingInterceptor,
        auth: AuthInterceptor,
        authenticator: TokenAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(auth)
        .addInterceptor(logging)
        .authenticator(authenticator)
        .build()

    @Provides @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json): Retrofit = retrofit(client, json)

    @Provides @Singleton fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create()
    @Provides @Singleton fun provideChatsApi(retrofit: Retrofit): ChatsApi = retrofit.create()
    @Provides @Singleton fun provideUsersApi(retrofit: Retrofit): UsersApi = retrofit.create()
    @Provides @Singleton fun provideMessagesApi(retrofit: Retrofit): MessagesApi = retrofit.create()
    @Provides @Singleton fun provideMediaApi(retrofit: Retrofit): MediaApi = retrofit.create()
    @Provides @Singleton fun provideMusicApi(retrofit: Retrofit): MusicApi = retrofit.create()
    @Provides @Singleton fun provideStickersApi(retrofit: Retrofit): StickersApi = retrofit.create()
    @Provides @Singleton fun provideInvitesApi(retrofit: Retrofit): InvitesApi = retrofit.create()
    @Provides @Singleton fun provideMiscApi(retrofit: Retrofit): MiscApi = retrofit.create()

    /**
     * AccountCallFactory wraps the client, so Retrofit creates every call through it and not
     * directly through OkHttp.
     */
    private fun retrofit(client: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(WelveTecEndpoints.API_BASE)
        .callFactory(AccountCallFactory(client))
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
}
