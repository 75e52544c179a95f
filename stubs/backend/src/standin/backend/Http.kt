// Part of the stand-in for the app's backend: the HTTPS server, request parsing and checks, static files, start and stop.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** One API call: the parsed Common and Data of the `value` part, and the authenticated user. */
class Call(val state: State, val uid: String, val token: String?, val data: JsonObject,
           val files: Map<String, ByteArray>) {
    internal var authed: User? = null
    val user: User get() = authed ?: throw ApiError(100, "ユーザーが見つかりません。")
    fun now() = state.now()

    private fun e(k: String): JsonElement? = data.get(k)?.takeUnless { it.isJsonNull }
    fun has(k: String) = e(k) != null
    fun long(k: String, d: Long = 0): Long = e(k)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull() ?: d
    fun int(k: String, d: Int = 0): Int = long(k, d.toLong()).toInt()
    fun str(k: String, d: String = ""): String = e(k)?.takeIf { it.isJsonPrimitive }?.asString ?: d
    fun longs(k: String): List<Long> = e(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong } ?: emptyList()
    fun obj(k: String): JsonElement? = e(k)
    fun need(k: String): Long = long(k).takeIf { it != 0L } ?: throw ApiError(10, "$k が指定されていません。")
}

typealias Handler = Call.() -> Any?

class Router {
    val routes = HashMap<String, Pair<Boolean, Handler>>()
    /** Called without a token (§1: create, token, prelogin, login). */
    fun open(path: String, h: Handler) { routes[path] = false to h }
    fun auth(path: String, h: Handler) { routes[path] = true to h }
}

/**
 * The stand-in: HTTPS on localhost:48443 (the app's R.string.host), live comments on the seed's
 * socket_port. Tests call start() (once per JVM) and may flip maintenance/upgradeRequired, reset(),
 * advanceClock() and expireTokens(), or read and change [state] under `synchronized(state)`.
 */
object BackendStandin {
    const val PORT = 48443
    const val PASSWORD = "changeit"
    const val BASE_URL = "https://localhost:$PORT"
    private const val OWNER = "standin-backend-owner"

    private val gson = Gson()
    private val router = Router().also {
        usersApi(it)
        postersApi(it)
        itemsApi(it)
        communityApi(it)
        contentApi(it)
    }
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var live: Live? = null
    private var owner: Thread? = null
    private var current: State? = null

    /** The stand-in's directory: -Dstandin.backend.dir, or stubs/backend found from the working directory up. */
    val dir: File by lazy {
        System.getProperty("standin.backend.dir")?.let { File(it) }
            ?: generateSequence(File("").absoluteFile) { it.parentFile }
                .map { File(it, "stubs/backend") }.firstOrNull { File(it, "seed.json").isFile }
            ?: throw IllegalStateException("stubs/backend/seed.json not found; set -Dstandin.backend.dir")
    }
    val keyStore get() = File(dir, "localhost.p12")

    val state: State
        @Synchronized get() = current ?: State(File(dir, "seed.json"), BASE_URL).also { attach(it) }

    var maintenance: Boolean
        get() = state.maintenance
        set(v) { state.maintenance = v }
    var upgradeRequired: Boolean
        get() = state.upgradeRequired
        set(v) { state.upgradeRequired = v }

    val socketUrl: String get() = socketUrl(state)
    fun socketUrl(s: State) =
        (if (s.settings.b("socket_tls")) "wss" else "ws") + "://localhost:" + s.settings.i("socket_port", PORT + 1)

    val isRunning: Boolean @Synchronized get() = server != null

    /** Starts once; later calls do nothing. A server started from another class loader is stopped first. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        // Robolectric gives each sandbox its own copy of this object: the copy that holds the port
        // keeps an owner thread, and interrupting that thread makes it shut its server down.
        Thread.getAllStackTraces().keys.filter { it.name == OWNER && it.isAlive }.forEach {
            it.interrupt()
            it.join(10_000)
        }
        val s = state
        val ssl = sslContext()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-backend-http").apply { isDaemon = true } }
        val http = HttpsServer.create(InetSocketAddress("localhost", PORT), 64)
        http.httpsConfigurator = HttpsConfigurator(ssl)
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        executor = pool
        live = Live({ state }, s.settings.i("socket_port", PORT + 1), ssl.takeIf { s.settings.b("socket_tls") }).also {
            it.start()
            s.live = it
        }
        owner = thread(isDaemon = true, name = OWNER) {
            try {
                Thread.sleep(Long.MAX_VALUE)
            } catch (_: InterruptedException) {
            }
            shutdown()
        }
    }

    /**
     * Conscrypt's TLS when it is on the class path, else the JDK's. Robolectric installs Conscrypt as
     * the first security provider before each test, and from then on the JDK's TLS fails its
     * handshakes (it picks up Conscrypt's EC classes); a server started earlier would break.
     */
    private fun sslContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
        val conscrypt = Security.getProvider("Conscrypt") ?: runCatching {
            Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider
        }.getOrNull()
        val ssl = if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS")
        return ssl.apply { init(kmf.keyManagers, null, null) }
    }

    @JvmStatic
    fun stop() {
        val t = synchronized(this) { owner } ?: return
        t.interrupt()
        t.join(10_000)
    }

    /** The servers stop outside the lock: their threads may be waiting for it. */
    private fun shutdown() {
        val (l, h, e) = synchronized(this) {
            Triple(live, server, executor).also {
                live = null
                server = null
                executor = null
                owner = null
                current?.live = null
            }
        }
        l?.stop()
        h?.stop(0)
        e?.shutdownNow()
    }

    /** Drops every change and reloads the seed; the servers keep running. */
    @JvmStatic
    @Synchronized
    fun reset() {
        current = null
        attach(state)
    }

    private fun attach(s: State) {
        current = s
        s.live = live
    }

    /** Moves the stand-in's clock (energy regeneration, streams, days) forward by the given seconds. */
    @JvmStatic
    fun advanceClock(seconds: Long) {
        synchronized(state) { state.clockOffset += seconds }
    }

    fun user(uid: String): User? = synchronized(state) { state.userByUid(uid) }

    /** Makes every token of the user stale: its next call gets error 5 and the app fetches a new one. */
    @JvmStatic
    fun expireTokens(uid: String) {
        synchronized(state) { state.userByUid(uid)?.let { u -> state.sessions.values.removeIf { it.userId == u.id } } }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("CHEERZ backend stand-in on $BASE_URL, live comments on $socketUrl (seed ${File(dir, "seed.json")})")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/img/") -> send(ex, 200, "image/png", png(path.removePrefix("/img/")))
                // Every voice URL gets the same 24-byte ftyp header with no audio samples after
                // it, unlike the real server, which returns the recorded voice, so a player here
                // has nothing to sound.
                path.startsWith("/voice/") -> send(ex, 200, "audio/mp4", M4A)
                path.startsWith("/web/") -> send(ex, 200, "text/html; charset=utf-8", page(path).toByteArray())
                else -> api(ex, path)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val route = router.routes[path]
            ?: return send(ex, 404, "text/plain; charset=utf-8", "Not Found: $path".toByteArray())
        if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", "POST only".toByteArray())
        val parts = multipart(ex.requestHeaders.getFirst("Content-Type") ?: "", ex.requestBody.readBytes())
        val reply = try {
            val value = parts["value"]?.toString(Charsets.UTF_8) ?: throw ApiError(10, "value がありません。")
            val json = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull()
                ?: throw ApiError(10, "value が JSON ではありません。")
            val common = json.getAsJsonObject("Common") ?: JsonObject()
            val data = json.get("Data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val s = state
            synchronized(s) {
                val call = Call(s, common.get("uid")?.takeUnless { it.isJsonNull }?.asString ?: "",
                    common.get("token")?.takeUnless { it.isJsonNull }?.asString, data, parts)
                check(s, call, route.first, ex.requestHeaders.getFirst("app_version"))
                obj("error_code" to 0, "message" to emptyList<String>(), "Result" to (route.second(call) ?: obj()))
            }
        } catch (e: ApiError) {
            obj("error_code" to e.code, "message" to listOf(e.message ?: ""))
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
    }

    /** Maintenance and upgrade first, for every call; then the user (100) and the token (5). */
    private fun check(s: State, call: Call, needsToken: Boolean, appVersion: String?) {
        if (s.maintenance) throw ApiError(1, "ただいまメンテナンス中です。")
        if (s.upgradeRequired || older(appVersion ?: "0.0.0", s.settings.s("min_version", "0.0.0"))) {
            throw ApiError(2, "新しいバージョンのアプリをご利用ください。")
        }
        if (!needsToken) return
        val user = s.userByUid(call.uid) ?: throw ApiError(100, "ユーザーが見つかりません。")
        if (s.sessionUser(call.token) !== user) {
            throw ApiError(5, "ログインの有効期限が切れました。")
        }
        s.regen(user)
        call.authed = user
    }

    fun older(version: String, than: String): Boolean {
        val a = version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val b = than.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    /** The parts of a multipart/form-data body by name. ISO-8859-1 keeps the bytes as they are. */
    private fun multipart(contentType: String, body: ByteArray): Map<String, ByteArray> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyMap()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, head))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    /** Each connection serves one exchange: the JDK's HTTPS server can stall on a reused one. */
    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Connection", "close")
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private val images = ConcurrentHashMap<String, ByteArray>()

    /** A small image, its colour taken from the name so that different pictures look different. */
    private fun png(name: String): ByteArray = images.getOrPut(name) {
        // Every /img/ path gets a generated 96-by-96 checkerboard whose colour comes from the
        // name's hash, unlike the real server, which returns the actual stored picture.
        val rgb = name.hashCode() and 0x7f7f7f or 0x404040
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 96) for (x in 0 until 96) image.setRGB(x, y, if ((x + y) / 12 % 2 == 0) rgb else rgb + 0x202020)
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // An MP4 'ftyp' box for M4A audio: enough for the client to store and hand to its player.
    private val M4A = byteArrayOf(0, 0, 0, 0x18) + "ftypM4A ".toByteArray() + byteArrayOf(0, 0, 0, 0) +
        "M4A mp42".toByteArray()

    private fun page(path: String): String {
        // Any /web/ path gives a fixed page that only echoes the escaped path, in place of the
        // real server's page content.
        val safe = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>CHEERZ</title></head>" +
            "<body><h1>CHEERZ</h1><p>$safe</p></body></html>"
    }
}
