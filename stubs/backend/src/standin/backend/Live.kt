// Part of the stand-in for the app's backend: the socket.io server for live-stream comments, cheers and viewer counts.
package standin.backend

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketConfig
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.scheduler.CancelableScheduler
import com.google.gson.Gson
import io.netty.channel.ChannelPipeline
import io.netty.handler.ssl.SslHandler
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

/**
 * Rooms are named by item id, as the client's `init` says. Every payload goes out as one JSON string,
 * the only argument form the client reads.
 */
class Live(private val stateOf: () -> State, port: Int, ssl: SSLContext?) {
    private val gson = Gson()
    private val server: SocketIOServer
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "standin-backend-live").apply { isDaemon = true }
    }

    init {
        val config = Configuration()
        config.hostname = "localhost"
        config.port = port
        config.socketConfig = SocketConfig().apply { isReuseAddress = true }
        server = SocketIOServer(config)
        // TLS from the same context as the HTTPS server: netty-socketio's own asks for a "TLSv1" context.
        // The server's own initializer is dropped, its timer released first.
        private(server, "pipelineFactory", SocketIOServer::class.java)
            .let { (private(it, "scheduler", SocketIOChannelInitializer::class.java) as CancelableScheduler).shutdown() }
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSslHandler(pipeline: ChannelPipeline) {
                ssl ?: return
                pipeline.addLast(SSL_HANDLER, SslHandler(ssl.createSSLEngine().apply { useClientMode = false }))
            }
        })
        server.addEventListener("init", Map::class.java) { client, data, _ ->
            val room = (data["room_id"] ?: data["item_id"])?.toString() ?: return@addEventListener
            client.joinRoom(room)
            val id = room.toLongOrNull() ?: return@addEventListener
            val s = stateOf()
            synchronized(s) { s.items[id]?.let { viewer(it, listOf(client)) } }
        }
    }

    private fun private(o: Any, name: String, type: Class<*>): Any =
        type.getDeclaredField(name).apply { isAccessible = true }.get(o)

    fun start() {
        server.start()
        val every = stateOf().settings.i("viewer_interval_sec", 3).toLong().coerceAtLeast(1)
        timer.scheduleAtFixedRate({ runCatching { tick() }.onFailure { it.printStackTrace() } }, every, every, TimeUnit.SECONDS)
    }

    fun stop() {
        timer.shutdownNow()
        server.stop()
    }

    fun viewers(itemId: Long) = server.getRoomOperations("$itemId").clients.size

    fun send(itemId: Long, event: String, payload: Any) {
        server.getRoomOperations("$itemId").sendEvent(event, gson.toJson(payload))
    }

    private fun tick() {
        val s = stateOf()
        synchronized(s) {
            for (item in s.items.values.filter { it.stream != null }) {
                val clients = server.getRoomOperations("${item.id}").clients
                if (clients.isNotEmpty()) viewer(item, clients)
            }
        }
    }

    /** left_time: below 0 on standby, seconds left while live, 0 once over; then the server hangs up. */
    private fun viewer(item: Item, clients: Collection<SocketIOClient>) {
        val s = stateOf()
        val stream = item.stream ?: return
        val left = when (s.itemStatus(item)) {
            8 -> minOf(-1L, s.now() - stream.start)
            9 -> stream.start + stream.duration - s.now()
            else -> 0L
        }
        val json = gson.toJson(obj("data" to obj(
            "item_id" to item.id, "viewer_count" to s.liveViewers(item), "cheer_count" to s.itemCheers(item),
            "left_time" to left, "guest_poster_id" to stream.guestPosterId, "is_static_image" to 0, "static_image_url" to "")))
        for (c in clients) {
            c.sendEvent("viewer", json)
            if (left == 0L) c.disconnect()
        }
    }
}
