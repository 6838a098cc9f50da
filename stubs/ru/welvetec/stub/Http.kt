// The test-side stand-in of the app's server: the HTTP side. A handler put into netty-socketio's
// pipeline answers every request but Socket.IO's (/socket.io goes on to netty-socketio), and a small
// router maps "METHOD path/{param}" to the handlers in Routes*.kt.
package ru.welvetec.stub

import com.corundumstudio.socketio.SocketIOChannelInitializer
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.multipart.Attribute
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory
import io.netty.handler.codec.http.multipart.FileUpload
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder

/** netty-socketio's pipeline with the /api/ handler in front of its Socket.IO handlers. */
internal class ApiChannelInitializer(private val server: StubServer) : SocketIOChannelInitializer() {
    override fun addSocketioHandlers(pipeline: ChannelPipeline) {
        super.addSocketioHandlers(pipeline)
        pipeline.addBefore(PACKET_HANDLER, "welvetecApi", ApiHandler(server))
    }
}

/** A non-JSON answer (media files). */
internal class RawReply(val status: Int, val contentType: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

/** A JSON answer with a status other than 200. */
internal class Reply(val status: Int, val body: Any?)

internal class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

/** One request, as the handlers see it. */
internal class Call(val request: FullHttpRequest, val method: String, val segments: List<String>, val queries: Map<String, List<String>>) {
    lateinit var me: Account
    lateinit var device: Device
    val params = HashMap<String, String>()
    fun param(name: String) = params.getValue(name)
    fun query(name: String): String? = queries[name]?.firstOrNull()
    fun header(name: String): String? = request.headers().get(name)

    val body: Map<String, Any?> by lazy {
        val bytes = ByteArray(request.content().readableBytes()).also { request.content().getBytes(request.content().readerIndex(), it) }
        if (bytes.isEmpty()) emptyMap() else {
            val parsed = runCatching { mapper.readValue(bytes, Any::class.java) }.getOrElse { fail(400, "Тело запроса — не JSON") }
            @Suppress("UNCHECKED_CAST")
            parsed as? Map<String, Any?> ?: fail(400, "Ожидался JSON-объект")
        }
    }
    fun has(key: String) = body.containsKey(key)
    fun str(key: String): String = (body[key] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "Поле $key обязательно")
    fun optStr(key: String): String? = body[key]?.let { it as? String ?: fail(400, "Поле $key должно быть строкой") }
    fun bool(key: String): Boolean? = body[key]?.let { it as? Boolean ?: fail(400, "Поле $key должно быть true или false") }
    fun strings(key: String): List<String> = (body[key] as? List<*>)?.map { it as? String ?: fail(400, "Поле $key: ожидались строки") }
        ?: fail(400, "Поле $key обязательно")

    /** The parts of a multipart/form-data body. */
    val parts: List<Part> by lazy {
        val decoder = runCatching { HttpPostRequestDecoder(DefaultHttpDataFactory(false), request) }
            .getOrElse { fail(400, "Ожидался multipart/form-data") }
        try {
            decoder.bodyHttpDatas.mapNotNull { data ->
                when (data) {
                    is FileUpload -> Part(data.name, data.filename, data.contentType, data.get())
                    is Attribute -> Part(data.name, null, null, data.get())
                    else -> null
                }
            }
        } finally {
            decoder.destroy()
        }
    }
}

internal class Route(val method: String, val pattern: List<String>, val public: Boolean, val handler: (Call) -> Any?)

/** Routes, matched in the order they were added; paths are relative to /api/. */
internal class Router {
    val routes = ArrayList<Route>()
    fun get(path: String, public: Boolean = false, handler: (Call) -> Any?) = add("GET", path, public, handler)
    fun post(path: String, public: Boolean = false, handler: (Call) -> Any?) = add("POST", path, public, handler)
    fun patch(path: String, handler: (Call) -> Any?) = add("PATCH", path, false, handler)
    fun delete(path: String, handler: (Call) -> Any?) = add("DELETE", path, false, handler)
    private fun add(method: String, path: String, public: Boolean, handler: (Call) -> Any?) {
        routes += Route(method, path.split('/'), public, handler)
    }

    /** The route for the call (its path parameters filled in), or null; 405 when only the method differs. */
    fun match(call: Call): Route? {
        var pathMatched = false
        for (route in routes) {
            if (route.pattern.size != call.segments.size) continue
            val params = HashMap<String, String>()
            val ok = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                val s = call.segments[i]
                val brace = p.indexOf('{')
                when {
                    brace < 0 -> p == s
                    s.startsWith(p.substring(0, brace)) && s.length > brace -> {
                        params[p.substring(brace + 1, p.length - 1)] = s.substring(brace); true
                    }
                    else -> false
                }
            }
            if (!ok) continue
            pathMatched = true
            if (route.method == call.method || (call.method == "HEAD" && route.method == "GET")) {
                call.params.putAll(params)
                return route
            }
        }
        if (pathMatched) fail(405, "Метод ${call.method} не поддерживается")
        return null
    }
}

/** The REST API: the router with every route of Routes*.kt, and the dispatch of one request. */
internal class Api(private val server: StubServer) {
    private val router = Router().apply {
        authRoutes(server)
        userRoutes(server)
        chatRoutes(server)
        messageRoutes(server)
        extraRoutes(server)
        musicRoutes(server)
        voiceRoutes(server)
    }

    fun handle(request: FullHttpRequest): Pair<Int, Any?> {
        if (request.headers().get("Host")?.substringBefore(':') == Downloads.HOST) return server.downloads.handle(request)
        val decoder = QueryStringDecoder(request.uri())
        if (!decoder.rawPath().startsWith("/api/")) return 404 to obj("message" to "Не найдено: ${decoder.rawPath()}", "statusCode" to 404)
        val segments = decoder.rawPath().removePrefix("/api/").trimEnd('/').split('/')
            .map { QueryStringDecoder.decodeComponent(it.replace("+", "%2B")) }
        val call = Call(request, request.method().name(), segments, decoder.parameters())
        return try {
            val route = router.match(call) ?: fail(404, "Нет такого метода API: ${call.method} /api/${segments.joinToString("/")}")
            synchronized(server.lock) {
                if (!route.public) {
                    val auth = call.header("Authorization")
                    val token = auth?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                    val (me, device) = server.session(token)
                    call.me = me
                    call.device = device
                }
                when (val result = route.handler(call)) {
                    is Reply -> result.status to result.body
                    is RawReply -> result.status to result
                    else -> 200 to (result ?: obj("ok" to true))
                }
            }
        } catch (e: ApiError) {
            e.status to (obj("message" to e.message, "statusCode" to e.status) + e.extra)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to obj("message" to "Внутренняя ошибка: $e", "statusCode" to 500)
        }
    }
}

internal class ApiHandler(private val server: StubServer) : ChannelInboundHandlerAdapter() {
    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // Socket.IO requests go on to netty-socketio; this handler answers all others (404 outside /api/).
        if (msg !is FullHttpRequest || msg.uri().startsWith("/socket.io")) {
            ctx.fireChannelRead(msg)
            return
        }
        try {
            val (status, body) = server.api.handle(msg)
            server.log("${msg.method()} ${msg.uri()} -> $status")
            val (type, bytes, headers) = when (body) {
                is RawReply -> Triple(body.contentType, body.bytes, body.headers)
                else -> Triple("application/json; charset=utf-8", mapper.writeValueAsBytes(body), emptyMap())
            }
            val head = msg.method().name() == "HEAD"
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                if (head) Unpooled.EMPTY_BUFFER else Unpooled.wrappedBuffer(bytes))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, type)
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.size)
            headers.forEach { (k, v) -> response.headers().set(k, v) }
            val keepAlive = HttpUtil.isKeepAlive(msg)
            if (keepAlive) response.headers().set(HttpHeaderNames.CONNECTION, "keep-alive")
            val future = ctx.writeAndFlush(response)
            if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
        } finally {
            msg.release()
        }
    }
}
