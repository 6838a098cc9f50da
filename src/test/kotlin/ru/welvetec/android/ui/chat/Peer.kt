package ru.welvetec.android.ui.chat

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer

/**
 * The other side of a chat in a test: a raw Socket.IO client signed in as [account] on the stub.
 * It has its own HTTP client, as another device would: Socket.IO's default one is the app's, and its
 * per-host limit counts the app's connections.
 */
class Peer(server: StubServer, val account: Account) : AutoCloseable {
    /** Every event the peer received: name to payload. */
    val events = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
    private val socket: Socket

    init {
        val token = server.issueTokens(account).accessToken
        socket = IO.socket(URI("https://app.example/ws"), IO.Options().apply {
            path = "/socket.io"
            forceNew = true
            reconnection = false
            auth = mapOf("token" to token)
            OkHttpClient().let { callFactory = it; webSocketFactory = it }
        })
        val connected = CountDownLatch(1)
        var error: Any? = null
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args -> error = args.firstOrNull() }
        socket.onAnyIncoming { args -> events += (args[0] as String) to (args.getOrNull(1) as? JSONObject) }
        socket.connect()
        check(connected.await(20, TimeUnit.SECONDS)) { "peer ${account.username} did not connect: $error" }
    }

    /** Emits [event] and waits for its acknowledgement. */
    fun emit(event: String, vararg pairs: Pair<String, Any?>): JSONObject? {
        val reply = arrayOfNulls<Any>(1)
        val done = CountDownLatch(1)
        socket.emit(event, arrayOf<Any>(JSONObject(pairs.toMap())), Ack { args -> reply[0] = args.firstOrNull(); done.countDown() })
        check(done.await(10, TimeUnit.SECONDS)) { "no ack for $event" }
        return reply[0] as? JSONObject
    }

    fun received(event: String): List<JSONObject?> = events.filter { it.first == event }.map { it.second }

    override fun close() {
        socket.disconnect()
    }
}
