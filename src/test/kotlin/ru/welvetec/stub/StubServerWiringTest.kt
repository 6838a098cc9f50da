package ru.welvetec.stub

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Under Robolectric, the app's hosts resolve to the stub (jdk.net.hosts.file), OkHttp trusts its
 * certificate (javax.net.ssl.trustStore), and the Java Socket.IO client speaks with it.
 */
@RunWith(RobolectricTestRunner::class)
class StubServerWiringTest {
    private lateinit var server: StubServer
    private val sockets = ArrayList<Socket>()

    @Before fun start() { server = StubServer().start() }

    @After fun stop() {
        sockets.forEach { it.close() }
        server.stop()
    }

    @Test fun restAndSocketIoOverTls() {
        assertEquals(server.host, InetAddress.getByName("app.example").hostAddress)
        val alice = server.createAccount("alice", displayName = "Alice")
        val bob = server.createAccount("bob")
        val aliceTokens = server.issueTokens(alice)
        val http = OkHttpClient()

        val me = http.newCall(Request.Builder().url("https://app.example/api/auth/me")
            .header("Authorization", "Bearer ${aliceTokens.accessToken}").build()).execute()
        assertEquals(200, me.code)
        assertEquals(alice.id, JSONObject(me.body!!.string()).getString("id"))
        val anonymous = http.newCall(Request.Builder().url("https://app.example/api/auth/me").build()).execute()
        assertEquals(401, anonymous.code)
        assertTrue(JSONObject(anonymous.body!!.string()).getString("message").isNotBlank())

        val chatId = server.createDirectChat(alice, bob)
        val bobEvents = LinkedBlockingQueue<JSONObject>()
        val bobSocket = connect(server.issueTokens(bob).accessToken)
        bobSocket.on("message:new") { args -> bobEvents += args[0] as JSONObject }
        val aliceSocket = connect(aliceTokens.accessToken)
        val ack = LinkedBlockingQueue<JSONObject>()
        val payload = JSONObject().put("chatId", chatId).put("content", "hi").put("clientMessageId", "c1")
        aliceSocket.emit("message:send", arrayOf<Any>(payload), Ack { args -> ack += args[0] as JSONObject })
        val saved = ack.poll(10, TimeUnit.SECONDS)!!
        assertEquals("c1", saved.getString("clientMessageId"))
        assertEquals(saved.getString("id"), bobEvents.poll(10, TimeUnit.SECONDS)!!.getString("id"))

        val errors = LinkedBlockingQueue<Any>()
        val rejected = IO.socket(URI("https://app.example/ws"), IO.Options().apply {
            path = "/socket.io"; forceNew = true; reconnection = false; auth = mapOf("token" to "bad")
        }).also { sockets += it }
        rejected.on(Socket.EVENT_CONNECT_ERROR) { args -> errors += args[0] }
        rejected.connect()
        assertTrue((errors.poll(10, TimeUnit.SECONDS) as JSONObject).getString("message").isNotBlank())
    }

    private fun connect(token: String): Socket {
        val connected = LinkedBlockingQueue<Boolean>()
        val socket = IO.socket(URI("https://app.example/ws"), IO.Options().apply {
            path = "/socket.io"; forceNew = true; auth = mapOf("token" to token)
        })
        sockets += socket
        socket.on(Socket.EVENT_CONNECT) { connected += true }
        socket.connect()
        assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
        return socket
    }
}
