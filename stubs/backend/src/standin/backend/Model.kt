// Part of the stand-in for the app's backend: the data model, its seed, and the rules the handlers share.
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class ApiError(val code: Int, message: String) : Exception(message)

/** A reply object; Gson leaves out the null values. */
fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)

fun flag(b: Boolean) = if (b) 1 else 0

/** The app's device_id: SHA-1 of ANDROID_ID between a fixed prefix and suffix (Backend.deviceId). */
fun deviceIdOf(androidId: String?): String =
    MessageDigest.getInstance("SHA-1")
        .digest("CHEERZのユニークIDを作るためのプレフィクス${androidId}とサフィックスだよ".toByteArray())
        .joinToString("") { "%02x".format(it) }

/** Read access to a seed object; absent and null keys give the default. */
class Js(val o: JsonObject) {
    private fun e(k: String): JsonElement? = o.get(k)?.takeUnless { it.isJsonNull }
    fun has(k: String) = e(k) != null
    fun s(k: String, d: String = "") = e(k)?.asString ?: d
    fun l(k: String, d: Long = 0) = e(k)?.asLong ?: d
    fun i(k: String, d: Int = 0) = e(k)?.asInt ?: d
    fun b(k: String) = e(k)?.let { if (it.asJsonPrimitive.isBoolean) it.asBoolean else it.asInt != 0 } ?: false
    fun lOrNull(k: String) = e(k)?.asLong
    fun arr(k: String): List<Js> = (e(k) as? JsonArray)?.map { Js(it.asJsonObject) } ?: emptyList()
    fun longs(k: String): List<Long> = (e(k) as? JsonArray)?.map { it.asLong } ?: emptyList()
    fun strings(k: String): List<String> = (e(k) as? JsonArray)?.map { it.asString } ?: emptyList()
    fun sub(k: String): Js? = (e(k) as? JsonObject)?.let { Js(it) }
    fun raw(k: String): JsonElement? = e(k)
}

class Level(val level: Int, val totalCheer: Int, val cheer: Int)
class Window(val start: Long, val end: Long, val point: Int)
class Category(val id: Long, val name: String, val hashtag: String, val start: Long?, val end: Long?,
               val search: Int, val summary: Int, val regular: Int, val youtube: Int)
class ItemLabel(val id: Long, val name: String, val start: Long, val end: Long, val posterLabelId: Long)
class PosterLabel(val id: Long, val type: Int, val name: String, val description: String, val image: String,
                  val width: Int, val height: Int, val start: Long, val end: Long, val category: Long,
                  val itemLabelId: Long, val targetDescription: String, val targetRank: Int, val supporterTargetRank: Int,
                  val eventUrl: String, val reportUrl: String, val twitterText: String, val tab: Boolean,
                  val entries: Map<Long, Int>)
class Group(val id: Long, val name: String, val ruby: String, val image: String, val url: String, val searchWord: String,
            val members: List<Long>)
class Thanks(val title: String, val body: String, val image: String)
class Plan(val supporterName: String, val description: String, val price: Int)
class Poster(val id: Long, val name: String, val ruby: String, val birthday: LocalDate?, val blood: String,
             val birthplace: String, val image: String, val thumb: String, val cover: String, val introduction: String,
             val profileComment: String, val contents: String, val searchWord: String, val twitter: String,
             val category: Long, val regularCategory: Long, val rankingParticipant: Boolean, val ribbon: Int,
             val baseCheer: Int, val joined: Long, val voiceUrl: String?, val voiceDuration: Int,
             val links: JsonElement?, val youtube: JsonElement?, val cheerThanks: Thanks?, val favoriteThanks: Thanks?,
             val plan: Plan?)
class Session(val token: String, val userId: Long, val deviceId: String)
class Device(val id: String, var userId: Long, var model: String, var subAccount: Long, var adId: String = "",
             var pushToken: String = "")
class User(val id: Long, val uid: String, val uniqueCode: String, var name: String, var image: String) {
    var email = ""
    var password = ""
    var emailVerified = false
    var notification = 0
    var ngWord = false
    var level = 1
    var cheer = 0
    var totalCheer = 0
    /** Start of the current 20-minute regeneration step (epoch seconds). */
    var anchor = 0L
    var freePoint = 0
    var appPoint = 0
    var webPoint = 0
    var loginCount = 0
    var totalLoginCount = 0
    var lastLoginDay: LocalDate? = null
    var twitterBonus = false
    var withdrawn = false
    var lastCheeredItem = 0L
    var movieAdDay: LocalDate? = null
    var movieAdPlays = 0
    var streamingBonusDay: LocalDate? = null
    var bonusClaimDay: LocalDate? = null
    val favorites = linkedSetOf<Long>()
    val blocks = linkedSetOf<Long>()
    val readMessages = mutableSetOf<Long>()
    val receivedMessages = mutableSetOf<Long>()
    val paidArticles = mutableSetOf<Long>()
    val thanked = mutableSetOf<Long>()
    /** Usable in the app: web points are reported in point_list alone. */
    val points get() = freePoint + appPoint
}
class Subscription(val userId: Long, val posterId: Long, val seq: Int, val price: Int, val since: Long, val nextUpdate: Long)
class Storage(val id: Long, val fileType: Int, val image: String, val thumb: String, val hls: String, val width: Int,
              val height: Int, val duration: Int, val comment: String, val sort: Int)
class Voice(val id: Long, val type: Int, val duration: Int, val cheerLimit: Int, val winners: Set<Long>, var plays: Int = 0)
class Stream(val start: Long, val duration: Long, val baseViewers: Int, val guestPosterId: Long)
class Item(val id: Long, val posterId: Long, val type: Int, val comment: String, val image: String, val thumb: String,
           val blur: String, val width: Int, val height: Int, val postedAt: Long, val baseCheer: Int,
           val labelId: Long, val supporterOnly: Boolean, val threadId: Long, val ecItemId: Long,
           val storages: List<Storage>, val voice: Voice?, val stream: Stream?, val magazineTitle: String)
class Cheer(val userId: Long, val itemId: Long, val posterId: Long, val count: Int, val at: Long, val live: Boolean)
class Favorited(val userId: Long, val posterId: Long, val day: LocalDate, var claimed: Boolean = false)
class Zap(val userId: Long, val posterId: Long, val day: LocalDate, var claimed: Boolean = false)
class LiveComment(val id: Long, val itemId: Long, val type: Int, val text: String, val userId: Long, val at: Long)
class ThreadComment(val no: Long, val parentNo: Long, val userId: Long, val byPoster: Boolean, val text: String,
                    val at: Long, var deleted: Boolean = false, val likes: MutableSet<Long> = mutableSetOf(),
                    val reports: MutableSet<Long> = mutableSetOf())
class CommunityThread(val id: Long, val posterId: Long, val title: String, val image: String, val ownerName: String,
                      val ownerImage: String, val supportersOnly: Boolean, var updatedAt: Long,
                      val comments: MutableList<ThreadComment>)
class Message(val id: Long, val type: Int, val userId: Long, val posterId: Long, val labelId: Long, val itemId: Long,
              val title: String, val text: String, val linkTitle: String, val url: String, val image: String,
              val start: Long, val end: Long, val freePoint: Int)
class Article(val id: Long, val start: Long, val end: Long, val paymentType: Int, val point: Int, val fields: JsonObject)
class Product(val productId: String, val total: Int, val add: Int, val limitedId: Long?, val start: Long, val end: Long)
class Purchase(val token: String, val orderId: String, val userId: Long, val productId: String, val points: Int, val at: Long)
class Pickup(val id: Long, val start: Long, val end: Long, val scope: Js?, val fields: JsonObject)

/** Every piece of state the stand-in keeps, seeded from seed.json and changed only by the handlers. */
class State(seedFile: File, val base: String) {
    var clockOffset = 0L
    private val zone = ZoneId.of("Asia/Tokyo")
    fun now() = System.currentTimeMillis() / 1000 + clockOffset

    val settings: Js
    var maintenance: Boolean
    var upgradeRequired: Boolean
    val levels: List<Level>
    val windows: List<Window>
    val categories: List<Category>
    val itemLabels: List<ItemLabel>
    val posterLabels: List<PosterLabel>
    val groups: List<Group>
    val posters = linkedMapOf<Long, Poster>()
    val users = linkedMapOf<Long, User>()
    val devices = linkedMapOf<String, Device>()
    val sessions = linkedMapOf<String, Session>()
    val subscriptions = mutableListOf<Subscription>()
    val items = linkedMapOf<Long, Item>()
    val cheers = mutableListOf<Cheer>()
    val favorited = mutableListOf<Favorited>()
    val zaps = mutableListOf<Zap>()
    val liveComments = mutableListOf<LiveComment>()
    val commentReports = mutableListOf<Pair<Long, Long>>()
    val mutes = mutableSetOf<Pair<Long, Long>>()
    val posterReports = mutableListOf<Map<String, Any?>>()
    val threads = linkedMapOf<Long, CommunityThread>()
    val messages: List<Message>
    val information: List<Js>
    val articles: List<Article>
    val articlePickups: List<Js>
    val ecItems = linkedMapOf<Long, JsonObject>()
    val ecPurchases = mutableListOf<Triple<Long, Long, Long>>()
    val products: List<Product>
    val purchases = linkedMapOf<String, Purchase>()
    /** Purchase tokens a test's own call has marked paid: Play's signature can't be checked here, so only these are credited. */
    val paidTokens = mutableSetOf<String>()
    val prizes: List<Js>
    val pickups: List<Pickup>
    val deviceReports = mutableListOf<Pair<Long, JsonElement>>()
    private var nextUserId = 1L
    private var nextCommentId = 1L

    init {
        val loadedAt = now()
        val seed = Js(expand(JsonParser.parseString(seedFile.readText(Charsets.UTF_8)), loadedAt).asJsonObject)
        settings = seed.sub("settings") ?: Js(JsonObject())
        maintenance = settings.b("maintenance")
        upgradeRequired = settings.b("upgrade_required")
        levels = seed.arr("levels").map { Level(it.i("level"), it.i("total_cheer"), it.i("cheer")) }.sortedBy { it.level }
        windows = seed.arr("recovery_windows").map { Window(it.l("start_at"), it.l("end_at"), it.i("point")) }
        categories = seed.arr("categories").map {
            Category(it.l("category_id"), it.s("name"), it.s("hashtag"), it.lOrNull("start_time"), it.lOrNull("end_time"),
                it.i("search"), it.i("ranking_summary"), it.i("regular_ranking"), it.i("youtube_post"))
        }
        itemLabels = seed.arr("item_labels").map {
            ItemLabel(it.l("item_label_id"), it.s("name"), it.l("start_at"), it.l("end_at"), it.l("poster_label_id"))
        }
        posterLabels = seed.arr("poster_labels").map {
            PosterLabel(it.l("poster_label_id"), it.i("type"), it.s("name"), it.s("description"), it.s("image_url"),
                it.i("width"), it.i("height"), it.l("start_time"), it.l("end_time"), it.l("content_category"),
                it.l("item_label_id"), it.s("target_description"), it.i("target_rank"), it.i("supporter_target_rank"),
                it.s("event_url"), it.s("event_report_url"), it.s("twitter_text"), it.b("tab"),
                it.arr("entries").associate { e -> e.l("poster_id") to e.i("post_count") })
        }
        groups = seed.arr("groups").map {
            Group(it.l("group_id"), it.s("name"), it.s("name_ruby"), it.s("image_url"), it.s("official_url"),
                it.s("search_word"), it.longs("members"))
        }
        for (p in seed.arr("posters")) {
            val name = p.s("image")
            val voice = p.sub("profile_voice")
            fun thanks(k: String) = p.sub("thanks")?.sub(k)?.let { Thanks(it.s("title"), it.s("body"), it.s("image_url")) }
            posters[p.l("poster_id")] = Poster(p.l("poster_id"), p.s("name"), p.s("name_ruby"),
                p.s("birthday").takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }, p.s("blood_type"),
                p.s("birthplace"), img(name), img("$name-s"), img("$name-cover"), p.s("introduction"),
                p.s("profile_comment"), p.s("contents"), p.s("search_word"), p.s("twitter"), p.l("content_category", 1),
                p.l("regular_content_category", 1), p.b("ranking_participant"), p.i("ribbon"), p.i("cheer_count"),
                p.l("joined"), voice?.let { voiceUrl(it.s("voice_id")) }, voice?.i("duration") ?: 0,
                p.raw("links"), p.raw("youtube"), thanks("cheer"), thanks("favorite"),
                p.sub("subscription")?.let { Plan(it.s("supporter_name"), it.s("description"), it.i("price")) })
        }
        for (u in seed.arr("users")) {
            val user = User(u.l("id"), u.s("uid"), u.s("unique_code"), u.s("name"), img(u.s("image", "user-default")))
            user.lastLoginDay = u.lOrNull("last_login")?.let { day(it) }
            user.email = u.s("mail")
            user.password = u.s("password")
            user.emailVerified = u.b("email_verification")
            user.notification = u.i("notification")
            user.level = u.i("level", 1)
            user.totalCheer = u.i("total_cheer")
            user.cheer = u.i("cheer")
            user.anchor = loadedAt
            user.freePoint = u.i("free_point")
            user.appPoint = u.i("app_point")
            user.webPoint = u.i("web_point")
            user.totalLoginCount = u.i("total_login_count")
            user.loginCount = u.i("login_count")
            user.twitterBonus = u.b("received_twitter_bonus")
            user.favorites += u.longs("favorites")
            users[user.id] = user
            nextUserId = maxOf(nextUserId, user.id + 1)
            for (d in u.arr("devices")) {
                val id = if (d.has("device_id")) d.s("device_id") else deviceIdOf(d.raw("android_id")?.asString)
                devices[id] = Device(id, user.id, d.s("model"), d.l("sub_account"))
            }
            for (s in u.arr("supports")) {
                subscriptions += Subscription(user.id, s.l("poster_id"), s.i("supporter_seq"), s.i("price"),
                    s.l("created_at"), s.l("next_update_at"))
            }
        }
        for (it in seed.arr("items")) {
            val name = it.s("image")
            items[it.l("item_id")] = Item(it.l("item_id"), it.l("poster_id"), it.i("type", 1), it.s("comment"),
                img(name), img("$name-s"), img("$name-blur"), it.i("width", 1), it.i("height", 1), it.l("posted_time"),
                it.i("cheer_count"), it.l("item_label_id"), it.b("supporter_only"), it.l("community_thread_id"),
                it.l("ec_item_id"),
                it.arr("storages").map { s ->
                    Storage(s.l("storage_id"), s.i("file_type", 1), img(s.s("image")), img(s.s("image") + "-s"),
                        s.s("hls_url"), s.i("width"), s.i("height"), s.i("duration"), s.s("comment"), s.i("sort"))
                },
                it.sub("voice")?.let { v ->
                    Voice(v.l("id"), v.i("type"), v.i("duration"), v.i("cheer_limit"), v.longs("winners").toSet())
                },
                it.sub("stream")?.let { s ->
                    Stream(s.l("start_time"), s.l("duration"), s.i("viewer_count"), s.l("guest_poster_id"))
                },
                it.s("mail_magazine_title"))
        }
        // Seed cheers count back from a time kept between 10 and 22 o'clock of the business day, so at any hour
        // each falls on the day it means ("-4h" today, "-20h" yesterday) and the day rankings stay as seeded.
        val cheerShift = dayStart(day(loadedAt)).let { loadedAt.coerceIn(it + 6 * 3600, it + 18 * 3600) } - loadedAt
        for (c in seed.arr("cheers")) {
            val item = items.getValue(c.l("item"))
            cheers += Cheer(c.l("user"), item.id, item.posterId, c.i("count"), c.l("at") + cheerShift, item.stream != null)
        }
        users.values.forEach { u -> cheers.filter { it.userId == u.id }.maxByOrNull { it.at }?.let { u.lastCheeredItem = it.itemId } }
        for (c in seed.arr("live_comments")) {
            liveComments += LiveComment(nextCommentId++, c.l("item_id"), c.i("type", 1), c.s("comment"), c.l("user"), c.l("at"))
        }
        seed.arr("mutes").forEach { mutes += it.l("poster_id") to it.l("user") }
        for (t in seed.arr("threads")) {
            threads[t.l("community_thread_id")] = CommunityThread(t.l("community_thread_id"), t.l("poster_id"),
                t.s("title"), t.s("image_url"), t.s("supporter_name"), t.s("owner_image_url"), t.b("supporters_only"), 0,
                t.arr("comments").map {
                    ThreadComment(it.l("no"), it.l("parent"), it.l("user"), it.b("poster"), it.s("comment"), it.l("at"),
                        likes = it.longs("likes").toMutableSet())
                }.toMutableList()
            ).also { th -> th.updatedAt = th.comments.maxOfOrNull { it.at } ?: loadedAt }
        }
        messages = seed.arr("messages").map {
            Message(it.l("message_box_id"), it.i("type"), it.l("user"), it.l("poster_id"), it.l("poster_label_id"),
                it.l("item_id"), it.s("title"), it.s("text"), it.s("link_title"), it.s("url"), it.s("body_image_url"),
                it.l("start_at"), it.l("end_at"), it.i("free_point"))
        }
        information = seed.arr("information")
        articles = seed.arr("articles").map {
            Article(it.l("news_id"), it.l("start_at"), it.l("end_at"), it.i("payment_type", 2), it.i("point"), it.o)
        }
        articlePickups = seed.arr("article_pickups")
        seed.arr("ec_items").forEach { ecItems[it.l("ec_item_id")] = it.o }
        seed.arr("ec_purchases").forEach { ecPurchases += Triple(it.l("user"), it.l("ec_item_id"), it.l("order_at")) }
        products = seed.arr("point_products").map {
            Product(it.s("product_id"), it.i("total_point"), it.i("add_point"), it.lOrNull("limited_item_id"),
                it.l("start_at"), it.l("end_at"))
        }
        prizes = seed.arr("prizes")
        pickups = seed.arr("pickups").map { Pickup(it.l("pickup_id"), it.l("start_at"), it.l("end_at"), it.sub("scope"), it.o) }
    }

    /** Seed strings "img:x", "web:x", "voice:x" become URLs on this server; "@-3d"-style strings become times. */
    private fun expand(e: JsonElement, at: Long): JsonElement = when {
        e is JsonObject -> JsonObject().also { o -> e.entrySet().forEach { (k, v) -> o.add(k, expand(v, at)) } }
        e is JsonArray -> JsonArray().also { a -> e.forEach { a.add(expand(it, at)) } }
        e is JsonPrimitive && e.isString -> e.asString.let { s ->
            when {
                s.startsWith("img:") -> JsonPrimitive(img(s.substring(4)))
                s.startsWith("web:") -> JsonPrimitive("$base/web/${s.substring(4)}")
                s.startsWith("voice:") -> JsonPrimitive(voiceUrl(s.substring(6)))
                TIME.matches(s) -> JsonPrimitive(relative(s.substring(1), at))
                else -> e
            }
        }
        else -> e
    }

    private fun relative(spec: String, at: Long): Long {
        if (spec == "now") return at
        return Regex("([+-]\\d+)([smhd])").findAll(spec).sumOf { m ->
            m.groupValues[1].toLong() * when (m.groupValues[2]) { "s" -> 1L; "m" -> 60L; "h" -> 3600L; else -> 86400L }
        } + at
    }

    fun img(name: String) = if (name.isEmpty()) "" else "$base/img/$name.png"
    fun voiceUrl(name: String) = "$base/voice/$name.m4a"

    // Business days run from 04:00 to 04:00 Japan time, as the client counts them.
    fun day(t: Long = now()): LocalDate = Instant.ofEpochSecond(t - 4 * 3600).atZone(zone).toLocalDate()
    fun dayStart(d: LocalDate): Long = d.atTime(4, 0).atZone(zone).toEpochSecond()
    fun monthRange(year: Int, month: Int): LongRange =
        LocalDate.of(year, month, 1).let { dayStart(it) until dayStart(it.plusMonths(1)) }
    fun dayRange(d: LocalDate): LongRange = dayStart(d) until dayStart(d.plusDays(1))
    fun text(t: Long, pattern: String): String =
        Instant.ofEpochSecond(t).atZone(zone).format(DateTimeFormatter.ofPattern(pattern))

    // Accounts and sessions.
    fun userByUid(uid: String) = users.values.firstOrNull { it.uid == uid && !it.withdrawn }
    fun newUser(name: String): User {
        val id = nextUserId++
        val user = User(id, "cz%010d".format(id), "C%05X".format(id * 7919), name, img("user-default"))
        user.level = levels.firstOrNull()?.level ?: 1
        user.cheer = levelMax(user.level)
        user.anchor = now()
        users[id] = user
        return user
    }
    /** A fresh token for the user on this device. The device's two previous tokens stay valid, since the
     *  app may have built requests with one of them before the reply to /users/token arrived. */
    fun newToken(user: User, deviceId: String): String {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        sessions.values.filter { it.userId == user.id && it.deviceId == deviceId }.dropLast(2).forEach { sessions.remove(it.token) }
        sessions[token] = Session(token, user.id, deviceId)
        return token
    }
    /** A token is good while its device is still bound to its user. */
    fun sessionUser(token: String?) =
        sessions[token]?.takeIf { devices[it.deviceId]?.userId == it.userId }?.let { users[it.userId] }?.takeUnless { it.withdrawn }
    fun bindDevice(deviceId: String, user: User, model: String, subAccount: Long) {
        val device = devices.getOrPut(deviceId) { Device(deviceId, user.id, model, subAccount) }
        device.userId = user.id
        device.model = model
        device.subAccount = subAccount
    }
    fun hasNgWord(text: String) = settings.strings("ng_words").any { text.contains(it, ignoreCase = true) }

    // Energy, levels and points.
    fun levelRow(level: Int) = levels.lastOrNull { it.level <= level } ?: levels.first()
    fun levelMax(level: Int) = levelRow(level).cheer
    fun levelFor(totalCheer: Int) = levels.lastOrNull { it.totalCheer <= totalCheer }?.level ?: 1

    /** Applies the 1-cheer-per-20-minutes regeneration up to now. */
    fun regen(u: User) {
        val now = now()
        val max = levelMax(u.level)
        if (u.cheer >= max) {
            u.anchor = now
            return
        }
        val steps = ((now - u.anchor) / RECOVERY_SEC).toInt()
        u.cheer = minOf(max, u.cheer + steps)
        u.anchor = if (u.cheer >= max) now else u.anchor + steps * RECOVERY_SEC
    }
    fun recoveryTime(u: User): Int = if (u.cheer >= levelMax(u.level)) 0 else (now() - u.anchor).toInt()

    /** Adds cheers to the lifetime total, levelling up (with a full refill and a bonus) where the table says. */
    fun addTotalCheer(u: User, n: Int) {
        u.totalCheer += n
        val newLevel = levelFor(u.totalCheer)
        if (newLevel > u.level) {
            u.freePoint += (newLevel - u.level) * settings.i("level_up_point")
            u.level = newLevel
            u.cheer = levelMax(newLevel)
            u.anchor = now()
        }
    }

    /** Spends free points first, then paid app points. */
    fun spend(u: User, n: Int) {
        if (n < 0 || u.points < n) throw ApiError(40, "ポイントが足りません。")
        var rest = n
        val free = minOf(rest, u.freePoint); u.freePoint -= free; rest -= free
        u.appPoint -= rest
    }
    fun recoveryRate(): Int = windows.firstOrNull { now() in it.start until it.end }?.point ?: settings.i("recovery_point", 4)
    fun windowsJson() = windows.map { obj("start_at" to it.start, "end_at" to it.end, "point" to it.point) }
    fun pointList(u: User) = obj("app_point" to u.appPoint, "web_point" to u.webPoint, "free_point" to u.freePoint)

    // Cheers, counts and rankings.
    fun itemCheers(item: Item) = item.baseCheer + cheers.filter { it.itemId == item.id }.sumOf { it.count }
    fun posterCheers(p: Poster) = p.baseCheer + cheers.filter { it.posterId == p.id }.sumOf { it.count }
    fun userItemCheers(userId: Long, itemId: Long) = cheers.filter { it.userId == userId && it.itemId == itemId }.sumOf { it.count }
    fun userPosterCheers(userId: Long, posterId: Long) =
        cheers.filter { it.userId == userId && it.posterId == posterId }.sumOf { it.count }

    /** Posters ranked by cheers received within the window; ties keep poster order, ranks follow position. */
    fun posterRanking(range: LongRange?, category: Long = 0, only: Collection<Long>? = null): List<Pair<Poster, Int>> {
        val sums = cheers.filter { range == null || it.at in range }.groupBy { it.posterId }.mapValues { e -> e.value.sumOf { it.count } }
        return posters.values
            .filter { it.rankingParticipant && (category == 0L || it.category and category != 0L) && (only == null || it.id in only) }
            .map { it to (sums[it.id] ?: 0) }
            .sortedByDescending { it.second }
    }
    fun posterRank(posterId: Long, range: LongRange?, category: Long = 0) =
        posterRanking(range, category).indexOfFirst { it.first.id == posterId && it.second > 0 } + 1

    /** Users ranked by the cheers they gave; the filter picks the ledger rows that count. */
    fun supporterRanking(filter: (Cheer) -> Boolean): List<Pair<User, Int>> =
        cheers.filter(filter).groupBy { it.userId }
            .mapNotNull { (id, list) -> users[id]?.takeUnless { it.withdrawn }?.let { it to list.sumOf { c -> c.count } } }
            .sortedByDescending { it.second }

    fun supporterJson(ranked: List<Pair<User, Int>>, posterId: Long, limit: Int = 20) =
        ranked.take(limit).mapIndexed { i, (u, n) ->
            obj("uid" to u.uid, "rank" to i + 1, "name" to u.name, "count" to n, "level" to u.level,
                "supporter_seq" to (subscription(u.id, posterId)?.seq ?: 0), "image_url" to u.image, "s_image_url" to u.image)
        }

    fun labelRange(l: PosterLabel) = l.start until l.end
    fun labelOpen(l: PosterLabel) = now() in l.start until l.end
    fun labelStatus(l: PosterLabel) = when {
        now() < l.start -> 0
        now() < l.end -> 1
        now() < l.end + 7 * 86400 -> 4
        else -> 5
    }
    fun categoryRange(c: Category) = (c.start ?: Long.MIN_VALUE) until (c.end ?: Long.MAX_VALUE)
    fun categoryOpen(c: Category) = now() in categoryRange(c)

    // Posters, items and what a given user may see of them.
    fun poster(id: Long) = posters[id] ?: throw ApiError(30, "アーティストが見つかりません。")
    fun item(id: Long) = items[id] ?: throw ApiError(31, "投稿が見つかりません。")
    fun subscription(userId: Long, posterId: Long) = subscriptions.firstOrNull { it.userId == userId && it.posterId == posterId }
    fun groupsOf(posterId: Long) = groups.filter { posterId in it.members }
    fun visiblePosters(u: User) = posters.values.filter { it.id !in u.blocks }
    fun favoriteCount(p: Poster) = users.values.count { !it.withdrawn && p.id in it.favorites }

    /** 0 published; streams 8 standby, 9 live, 10 done, derived from the clock. */
    fun itemStatus(item: Item): Int {
        val s = item.stream ?: return 0
        return when {
            now() < s.start -> 8
            now() < s.start + s.duration -> 9
            else -> 10
        }
    }
    var live: Live? = null
    fun liveViewers(item: Item) = (item.stream?.baseViewers ?: 0) + (live?.viewers(item.id) ?: 0)

    fun voiceUnlocked(u: User, item: Item): Boolean {
        val v = item.voice ?: return false
        if (item.supporterOnly && subscription(u.id, item.posterId) == null) return false
        return if (v.type == 0) userItemCheers(u.id, item.id) >= v.cheerLimit else u.id in v.winners
    }

    fun messagesFor(u: User) = messages.filter { (it.userId == 0L || it.userId == u.id) && it.start <= now() }
    fun unreadCount(u: User) = messagesFor(u).count { it.id !in u.readMessages }

    fun nextLiveCommentId() = nextCommentId++

    companion object {
        const val RECOVERY_SEC = 1200L
        private val TIME = Regex("@(now|([+-]\\d+[smhd])+)")
    }
}
