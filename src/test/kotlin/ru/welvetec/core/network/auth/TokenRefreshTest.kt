/*
 * Wires the main OkHttp client from NetworkModule with AuthInterceptor and a TokenAuthenticator,
 * backed by a refresh API on its own client, and points both at a MockWebServer. Each test queues
 * responses and then checks the requests the server recorded, in order. Tokens live in
 * MemoryTokenStore, so the tests read the store to see what a refresh saved or cleared. Calls go
 * through AccountCallFactory with AccountRequests.active set to u1; changing the active account
 * between creating a call and executing it must cancel the call before it reaches the server.
 */
package ru.welvetec.core.network.auth

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.model.Tokens
import ru.welvetec.core.network.di.NetworkModule

/** The main client's auth rules: Bearer header, the no-auth marker, one refresh per 401. */
class TokenRefreshTest {
    private val server = MockWebServer()
    /**
     * JUnit builds a new instance for each test, so each test starts from the old token pair.
     */
    private val store = MemoryTokenStore(Tokens("old-access", "old-refresh"))
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        server.start()
        val json = NetworkModule.provideJson()
        val refreshClient = NetworkModule.provideRefreshClient(NetworkModule.provideLogging())
        // The refresh API uses its own client rather than the main one, and its calls also pass
        // through AccountCallFactory.
        val refreshApi = Retrofit.Builder().baseUrl(server.url("/api/")).callFactory(AccountCallFactory(refreshClient))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create<ru.welvetec.core.network.api.AuthApi>()
        client = NetworkModule.provideOkHttpClient(
            NetworkModule.provideLogging(),
            AuthInterceptor(store),
            TokenAuthenticator(TokenRefresher(store, refreshApi)),
        )
        // Calls created from here on belong to account u1.
        AccountRequests.active = AccountRequest("u1", 1)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun get(path: String, vararg headers: Pair<String, String>): Int {
        val request = Request.Builder().url(server.url(path)).apply { headers.forEach { header(it.first, it.second) } }.build()
        // use closes the response, so it is released before the next request.
        return AccountCallFactory(client).newCall(request).execute().use { it.code }
    }

    @Test
    fun a401RefreshesOnceAndRetriesWithTheNewToken() {
        // Responses are served in order: the 401 to the first request, the new token pair to the
        // refresh call, and {} to the retry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"accessToken":"new-access","refreshToken":"new-refresh"}"""))
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(200, get("/api/auth/me"))
        assertEquals("Bearer old-access", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh-token", refresh.path)
        assertNull(refresh.getHeader("Authorization"))
        assertEquals("""{"refreshToken":"old-refresh"}""", refresh.body.readUtf8())
        assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
        assertEquals(Tokens("new-access", "new-refresh"), runBlocking { store.current() })
    }

    @Test
    fun aSecondRejectionIsGivenUpAndARejectedRefreshClearsTheTokens() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        // The second 401 answers the refresh call itself, so the original 401 comes back without a
        // retry and only two requests are made.
        assertEquals(401, get("/api/auth/me"))
        assertEquals(2, server.requestCount)
        assertNull(runBlocking { store.current() })
    }

    @Test
    fun theNoAuthMarkerIsRemovedAndNoTokenIsSent() {
        server.enqueue(MockResponse().setBody("{}"))
        // The marker header tells AuthInterceptor to send the request without a token.
        assertEquals(200, get("/api/auth/two-factor/login", AuthInterceptor.NO_AUTH_HEADER to "true"))
        val sent = server.takeRequest()
        assertNull(sent.getHeader("Authorization"))
        assertNull(sent.getHeader(AuthInterceptor.NO_AUTH_HEADER))
    }

    @Test
    fun aRequestOfAnotherAccountIsCancelled() {
        val request = Request.Builder().url(server.url("/api/auth/me")).build()
        val call = AccountCallFactory(client).newCall(request)
        // The call was created under u1 but executes after u2 became active.
        AccountRequests.active = AccountRequest("u2", 2)
        val failure = runCatching { call.execute() }.exceptionOrNull()
        assertEquals("Account changed; request cancelled", failure?.message)
        assertEquals(0, server.requestCount)
    }
}

/**
 * Holds the tokens in a field. replace swaps them only when the held pair equals expected, so a
 * caller holding a stale pair gets false, and a null replacement clears them. No active account is
 * kept: the id always reads null, and setting it does nothing.
 */
private class MemoryTokenStore(private var tokens: Tokens?) : TokenStore {
    override suspend fun current() = tokens
    override suspend fun save(tokens: Tokens) { this.tokens = tokens }
    override suspend fun replace(expected: Tokens, replacement: Tokens?): Boolean {
        if (tokens != expected) return false
        tokens = replacement
        return true
    }
    override suspend fun clear() { tokens = null }
    override suspend fun activeAccountId(): String? = null
    override suspend fun setActiveAccount(accountId: String?) {}
}
