/*
 * Wraps the app's HTTP API in one client shared by the whole process. Each public method builds a
 * request object and passes it to the inner Api class, together with an endpoint path and a reply
 * parser, then returns whatever the parser makes of the response body. Api serializes the request
 * with Gson into a multipart form field named "value", may add an uploaded file, and posts it with
 * OkHttp along with lang, app_version and platform headers. Non-200 statuses and nonzero
 * error_code replies become exceptions before the parser ever runs. Most calls need a session
 * token, which getToken fetches through /users/token and /users/daily-init when missing; many
 * parsers also write into the shared user object or the three category lists.
 */
package jp.pelvira.cheerz.api

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.CloudMessaging
import jp.pelvira.cheerz.lib.StreamInfo
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Group
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.LiveStreaming
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.lib.models.Message
import jp.pelvira.cheerz.lib.models.MuteUser
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.models.BlockPoster
import jp.pelvira.cheerz.models.CheerSummary
import jp.pelvira.cheerz.models.Cheered
import jp.pelvira.cheerz.models.CommentAdded
import jp.pelvira.cheerz.models.EcPurchaseDetail
import jp.pelvira.cheerz.models.EcPurchaseItem
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.models.Favorite
import jp.pelvira.cheerz.models.HomeInfo
import jp.pelvira.cheerz.models.Pickup
import jp.pelvira.cheerz.models.Points
import jp.pelvira.cheerz.models.RankingSummary
import jp.pelvira.cheerz.models.Record
import jp.pelvira.cheerz.models.ResultSummary
import jp.pelvira.cheerz.models.SearchInfo
import jp.pelvira.cheerz.models.StatInfo
import jp.pelvira.cheerz.models.Subscription
import jp.pelvira.cheerz.models.ThanksMessage
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.AccountUtil
import jp.pelvira.cheerz.utils.OkHttpUtil
import jp.pelvira.cheerz.utils.VideoReward

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The constructor is private, so instances come only from the companion's sharedInstance
 * overloads. The open members let a subclass replace individual calls or the user object.
 */
open class Backend private constructor(
    private val context: Context,
    val lang: String,
    private val host: String) {

    /**
     * Holds the single instance for the process, plus the preference keys needed to rebuild it
     * later.
     */
    companion object {
        /**
         * Preference keys for the lang and host given at first creation, so
         * sharedInstance(context) can rebuild the instance after the process restarts.
         */
        private const val HOST = "HOST_for_Backend"
        private const val LANG = "LANG_for_Backend"
        /**
         * Media type of the form part that carries the JSON request.
         */
        private val TEXT = MediaType.parse("text/plain")

        /**
         * Internal, so code in the same module can read or reset it; once it is non-null, both
         * sharedInstance overloads return it unchanged.
         */
        internal var backend: Backend? = null
        /**
         * Only the first call while backend is null has any effect: it persists lang and host and
         * builds the instance. Later calls ignore their lang and host arguments and touch no
         * preferences.
         */
        fun sharedInstance(context: Context, lang: String, host: String): Backend {
            if (backend == null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().let {
                    it.putString(LANG, lang)
                    it.putString(HOST, host)
                    // apply() writes the preferences asynchronously; the instance below is built
                    // from the arguments, not from the stored values.
                    it.apply()
                }
                // Uses the application context so the long-lived singleton keeps no reference to
                // an Activity or other short-lived context.
                backend = Backend(context.applicationContext, lang, host)
            }
            return backend!!
        }

        /**
         * Rebuilds the instance from the values saved by the three-argument overload. If there is
         * no instance yet and context is null, backend!! throws a NullPointerException.
         */
        fun sharedInstance(context: Context?): Backend {
            if (backend == null && context != null) {
                val preference = PreferenceManager.getDefaultSharedPreferences(context)
                val lang = preference.getString(LANG, "")
                val host = preference.getString(HOST, "")
                backend = Backend(context.applicationContext, lang!!, host!!)
            }
            return backend!!
        }
    }

    /**
     * Raised by checkEntity for application-level errors. statusCode is the reply's error_code,
     * the HTTP status when the body is not valid JSON, or 0 when the body parsed to null.
     */
    class ServerException(
        val statusCode: Int,
        message: String?,
        url: String
    ) : Exception(message)

    /**
     * Raised for HTTP-level outcomes other than a usable 200 reply; statusCode is the HTTP status
     * code.
     */
    class ResponseException(
        val statusCode: Int,
        message: String?,
        url: String
    ) : Exception(message)

    /**
     * Publishes the localized I/O error text to ApiTask's shared field as soon as the backend is
     * constructed.
     */
    init {
        ApiTask.ioErrorMessage = context.getString(R.string.lib_err_io_exception)
    }

    private val messaging = CloudMessaging(context)

    /**
     * Builds a stable device identifier as a SHA-1 digest of ANDROID_ID wrapped in fixed text,
     * written as 40 lowercase hex characters. Being lazy, it is computed once per instance. If
     * SHA-1 is unavailable, the result stays an empty string.
     */
    val deviceId: String by lazy {
        var inputString = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The fixed text around ANDROID_ID makes the digest differ from a plain hash of the raw
        // Android ID.
        inputString = "CHEERZのユニークIDを作るためのプレフィクス${inputString}とサフィックスだよ"
        var result = ""
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.digest(inputString.toByteArray()).let {
                val sb = StringBuilder()
                for (b in it) {
                    // Kotlin bytes are signed (-128..127), so adding 256 maps, for example, -1 to
                    // 255, which gives "ff" rather than a negative hex string.
                    var i = b.toInt()
                    if (i < 0) i += 256
                    // Pads single-digit values: 10 would give "a" from toHexString, so a leading 0
                    // makes it "0a" and keeps every byte at exactly two characters.
                    if (i < 0x10) sb.append(0)
                    sb.append(Integer.toHexString(i))
                }
                result = sb.toString()
            }
        } catch (e: NoSuchAlgorithmException) { }
        result
    }

    /**
     * Shared account state (token, profile, state, streaming info) that many reply parsers update
     * in place, and which getToken and checkEntity read and reset.
     */
    open val user = User(context)

    /**
     * These three lists are refilled only by usersDailyInit, each under its own lock.
     * postersRankingSummary reads feedCategories.
     */
    val feedCategories = arrayListOf<ContentCategory>()
    val posterLabels = arrayListOf<ContentCategory>()
    val itemLabels = arrayListOf<ContentCategory>()

    /**
     * Sent as the platform header on every request.
     */
    val platform = "2"
    /**
     * Read once from the installed package's versionName, falling back to "0.0.0" if the package
     * lookup fails. It is sent as the app_version header and in billing reports.
     */
    open val appVersion: String by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "0.0.0"
        }
    }

    /**
     * The advertising ID is reported only when ad tracking is not limited. Otherwise, or when the
     * lookup throws, the value is an empty string. Being lazy, whatever the first access produced,
     * including the empty fallback, is kept for the life of the instance.
     */
    private val adId: String? by lazy {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            when {
                // This test is true only when info is non-null and the flag is false; a null info
                // falls through to the empty string.
                info?.isLimitAdTrackingEnabled == false -> info.id
                else -> ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A local logout only: it clears the stored user without any server request.
     */
    private fun usersLogout() {
        user.clear()
    }

    private inner class Api<T>(path: String, val eval: (String) -> T) {
        private val url: String
        /**
         * Buffer size in bytes used when copying an upload stream to a temporary file.
         */
        private val streamChunkSize = 4096

        init {
            url = "https://${host}${path}"
        }

        /**
         * When needToken is true and the request has no token, one is obtained first. Calls that
         * themselves create a session (token, create, login, prelogin) pass false to avoid
         * recursing into getToken.
         */
        @Throws(ResponseException::class, Exception::class)
        fun post(request: Requests.Request, needToken: Boolean = true): T {
            if (needToken) {
                if (request.common.token == null) {
                    // getToken may make two network calls of its own. If it still ends with a null
                    // token, the request goes out without one.
                    request.common.token = getToken()
                }
            }
            // The whole request object, including its common fields, travels as JSON in a single
            // form part named "value".
            val json = Gson().toJson(request)
            val requestBody = MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"value\""),
                    RequestBody.create(TEXT, json)
                )
                .build()
            return post(requestBody)
        }

        /**
         * The upload variant always fills in a missing token; it has no needToken switch.
         */
        @Throws(ResponseException::class, Exception::class)
        fun post(request: Requests.Request, streamInfo: StreamInfo): T {
            if (request.common.token == null) {
                request.common.token = getToken()
            }
            val json = Gson().toJson(request)
            // The stream is first copied into a cache file, so the multipart body is built from a
            // file rather than the live stream.
            val file = save(streamInfo.stream)
            val requestBody = MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"value\""),
                    RequestBody.create(TEXT, json)
                )
                .addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"${streamInfo.paramName}\"; filename=\"${streamInfo.fileName}\""),
                    RequestBody.create(MediaType.parse(streamInfo.contentType), file)
                )
                .build()
            // The finally block deletes the temporary copy whether the post succeeds or throws.
            try {
                return post(requestBody)
            } finally {
                file.delete()
            }
        }

        /**
         * Runs synchronously on the caller's thread with OkHttp execute(), blocking until the
         * response arrives.
         */
        @Throws(ResponseException::class, Exception::class)
        fun post(requestBody: RequestBody): T {
            val response = OkHttpUtil.okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .addHeader("lang", lang)
                    .addHeader("app_version", appVersion)
                    .addHeader("platform", platform)
                    .post(requestBody)
                    .build()
            ).execute()

            // Maps statuses to outcomes: only 200 goes on to parsing. 400, 401 and 403 carry the
            // body text, 500 uses a fixed message, and 204 becomes "No Content". Any other code,
            // for example 404 with message "Not Found", becomes "Not Found: \n" followed by the
            // body.
            val code = response.code()
            if (code == 200) {
                val string = response.body().toString()
                if (string.isBlank()) {
                    throw ResponseException(code, "empty response", url)
                }
            } else {
                when (code) {
                    403 -> {
                        throw ResponseException(code, response.body()?.string(), url)
                    }
                    500 -> {
                        throw ResponseException(code, "サーバー内部エラーが発生しました。", url)
                    }
                    400, 401 -> {
                        val message = response.body()?.string()
                        throw ResponseException(code, message, url)
                    }
                    204 -> {
                        throw ResponseException(code, "No Content", url)
                    }
                    else -> {
                        val message = "${response.message()}: \n${response.body()?.string()}"
                        throw ResponseException(code, message, url)
                    }
                }
            }
            // The body is read once and passed through checkEntity before eval, so a parser only
            // ever sees replies without a nonzero error_code.
            return response.body()!!.string().let {
                eval(checkEntity(code, it, url))
            }
        }

        /**
         * Parses the reply into the generic Responses.Response shape only to inspect error_code
         * and message. A missing or zero error_code lets the original text through unchanged for
         * the endpoint parser.
         */
        @Throws(ServerException::class)
        private fun checkEntity(statusCode: Int, entity: String?, url: String): String {
            entity?.let {
                try {
                    val result = Gson().fromJson(it, Responses.Response::class.java)
                    // A reply that Gson turns into null becomes a ServerException with code 0. It
                    // is not a JsonSyntaxException, so it is not caught below.
                    result ?: throw ServerException(0, "entityが空です。", url)
                    result.error_code?.let { errorCode ->
                        if (errorCode != 0) {
                            // Joins the server's messages with newlines and then drops the
                            // trailing one; ["a", "b"] becomes "a\nb".
                            var message = ""
                            result.message?.forEach { m ->
                                message += "${m}\n"
                            }
                            if (message.isNotEmpty()) {
                                message = message.substring(0, message.length - 1)
                            }
                            // Error code 5 discards the stored token before throwing, so the next
                            // call's getToken fetches a fresh one.
                            if (errorCode == 5) {
                                user.resetToken()
                            }
                            throw ServerException(errorCode, message, url)
                        }
                    }
                } catch (e: JsonSyntaxException) {
                    // A body that is not valid JSON is reported with the HTTP status and the raw
                    // body as the message.
                    throw ServerException(statusCode, entity, url)
                }
            }
            return entity!!
        }

        @Throws(IOException::class)
        private fun save(inputStream: InputStream): File {
            // The file lives in the app cache directory and is named after the current time in
            // milliseconds.
            val file = File(context.cacheDir, "temp_${System.currentTimeMillis()}")
            val output = FileOutputStream(file)
            val buf = ByteArray(streamChunkSize)
            // Copies in chunks until read() returns -1 at end of stream, then closes both streams.
            var len: Int = inputStream.read(buf)
            while (len != -1) {
                output.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            inputStream.close()
            output.close()
            return file
        }

    }

    /**
     * A single boundary string, taken from the clock at construction, is reused for every
     * multipart request from this instance; it is set before any post can run.
     */
    private val boundary = System.currentTimeMillis().toString()

    /**
     * token
     */
    private fun getToken(): String? {
        // A cached token is returned without any network traffic.
        if (user.token != null) {
            return user.token
        }
        // Registers the device with deviceId, serial number and advertising ID; the reply updates
        // user, which is expected to set the token. needToken is false because this call produces
        // the token.
        Api("/users/token") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.UsersToken(deviceId, AccountUtil.serialNumber(context), adId), false)
        // Follows up with daily-init, which updates user only; unlike usersDailyInit, it does not
        // refresh the category lists. The advertising ID is sent as null here.
        Api("/users/daily-init") {
            ResponsesUsers.UsersDailyInit.fromJson(it).update(user)
        }.post(Requests.UsersToken(deviceId, AccountUtil.serialNumber(context), null), false)
        // Returns whatever the two replies left in user.token, which may still be null.
        return user.token
    }

    /**
     * top_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Requests.Request() carries only the common fields; the token is filled in by post.
     */
    fun topIndex(): HomeInfo {
        return Api("/top", topIndexEval()).post(Requests.Request())
    }

    /**
     * poster_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The result is nullable, as the ranking parser may return null.
     */
    fun postersRanking(calendar: Calendar, itemCategoryId: Long, contentCategoryId: Long): Poster.ListWithTitle? {
        return Api("/posters/ranking", postersRankingEval()).post(Requests.PostersRanking(
            calendar, itemCategoryId, contentCategoryId
        ))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersSupporterRanking(posterId: Long, event: Supporter.Event): List<Supporter> {
        return Api("/posters/supporter-ranking", postersSupporterRankingEval()).post(
            Requests.PostersSupporterRanking(posterId, event)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersSupporterRankingList(posterId: Long): List<Supporter.Event> {
        return Api("/posters/supporter-ranking-list", postersSupporterRankingListEval()).post(
            Requests.PostersSupporterRankingList(posterId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersDetail(posterId: Long): Poster {
        return Api("/posters/detail", postersDetailEval(posterId)).post(
            Requests.PosterRequest(posterId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Sends the inverse of the poster's current isFavorite, so each call toggles the state. The
     * poster itself is handed to the parser.
     */
    fun postersFavorite(poster: Poster): ThanksMessage {
        return Api("/posters/favorite", postersFavoriteEval(poster)).post(
            Requests.PostersFavorite(poster.posterId, poster.isFavorite.not())
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Always requests favorite = true, whatever the current state, unlike the toggling
     * postersFavorite.
     */
    fun postersFavoriteForce(posterId: Long): ThanksMessage {
        return Api("/posters/favorite", postersFavoriteForceEval(posterId)).post(
            Requests.PostersFavorite(posterId, true)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersThanksMessage(posterId: Long): ThanksMessage.CheerAndFavorite {
        return Api("/posters/thanks-message", postersThanksMessageEval()).post(
            Requests.PosterRequest(posterId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Builds its parser inline because publication depends on local state read after the reply
     * arrives.
     */
    fun postersRankingSummary(contentCategory: Long): RankingSummary.Holder {
        return Api("/posters/ranking-summary") { json ->
            val filtered = feedCategories.filter { it.id == contentCategory }
            // True only if some feed category has this id and the last match has
            // isShowDailyMonthly set. Before usersDailyInit has filled feedCategories, the list is
            // empty and this is false.
            val rankingPublished = (filtered.isNotEmpty() && filtered.last().isShowDailyMonthly)
            ResponsesPosters.PostersRankingSummary.fromJson(json).toSummaries(rankingPublished)
        }.post(Requests.PostersRankingSummary(contentCategory))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersSearchList(): SearchInfo {
        return Api("/posters/search-list", postersSearchListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersRecord(posterId: Long): ResultSummary {
        return Api("/posters/record", postersRecordEval()).post(Requests.PosterRequest(posterId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersMyFavoriteList(): List<Favorite> {
        return Api("/posters/my-favorite-list", postersMyFavoriteListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun postersContentCategoryParticipant(contentCategoryId: Long): List<Poster> {
        return Api("/posters/content-category-participant", postersContentCategoryParticipantEval()).post(Requests.PostersContentCategoryParticipant(contentCategoryId))
    }

    /**
     * groups_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun groupsDetail(groupId: Long): Group {
        return Api("/groups/detail", groupsDetailEval()).post(
            Requests.GroupsDetail(groupId)
        )
    }

    /**
     * item_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Open, so a subclass can supply feed items without a network call.
     */
    open fun itemsFeed(feedConf: FeedConf): List<Item> {
        return Api("/items/feed", itemsFeedEval()).post(
            Requests.ItemsFeed(feedConf)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsPickup(contentCategoryId: Long, posterLabelId: Long, itemLabelId: Long, hasFavorite: Long): List<Pickup> {
        return Api("/items/pickup", itemsPickupEval()).post(Requests.ItemsPickup(
            contentCategoryId, posterLabelId, itemLabelId, hasFavorite
        ))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The parser updates user from the reply, records this item as the latest cheered, and builds
     * Cheered from the requested count plus the server's own cheer count and thanks message.
     */
    fun itemsCheer(item: Item, cheerCount: Int): Cheered {
        return Api("/items/cheer") {
            val cheer = ResponsesItems.ItemsCheer.fromJson(it)
            cheer.update(user)
            user.latestCheered.update(item)
            Cheered(item.itemId, cheerCount, cheer.getMyCheerCount(), null, cheer.getThanksMessage())
        }.post(
            Requests.ItemsCheer(item.itemId, cheerCount)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    open fun itemsLabelName(itemLabelId: Long): String {
        return Api("/items/label-name", itemsLabelNameEval()).post(
            Requests.ItemsLabelName(itemLabelId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The parser's result is converted with toLong() before returning.
     */
    fun itemsAddComment(itemId: Long, comment: String): Long {
        return Api("/items/add-comment", itemsAddCommentEval()).post(
            Requests.ItemsAddComment(itemId, comment)
        ).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsStartStreaming(itemId: Long): LiveStreaming {
        return Api("/items/start-streaming", itemsStartStreamingEval()).post(
            Requests.ItemRequest(itemId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsStreamingInfo(): User {
        return Api("/items/streaming-info") {
            ResponsesItems.ItemsStreamingInfo.fromJson(it).update(user)
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsStreamingList(): List<Item> {
        return Api("/items/streaming-list", itemsStreamingListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The reply body is ignored; the bonus is marked as got locally only after the server accepted
     * the call.
     */
    fun itemsStreamingBonus(): User {
        return Api("/items/streaming-bonus") {
            user.streaming.bonus.got()
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsSupporterRanking(itemId: Long): List<Supporter> {
        return Api("/items/supporter-ranking", itemsSupporterRankingEval()).post(
            Requests.ItemRequest(itemId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsCommentNotice(commentId: Long): String {
        return Api("/items/comment-notice", itemsCommentNoticeEval()).post(
            Requests.ItemsCommentNotice(commentId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * voiceExists is passed to the parser, which decides how to read the URL from the reply.
     */
    fun itemsVoiceUrl(itemId: Long, voiceExists: Boolean): String {
        return Api("/items/voice-url", itemsVoiceUrlEval(voiceExists)).post(
            Requests.ItemsVoice(itemId)
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The item id goes both into the request and into the parser.
     */
    fun itemsVoiceIncrementPlayCount(itemId: Long): Long {
        return Api("/items/voice-increment-play-count", itemsVoiceIncrementPlayCountEval(itemId)).post(
            Requests.ItemsVoice(itemId)
        ).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun itemsAddZappingItem(itemId: Long): Long {
        return Api("/items/add-zapping-item", itemsAddZappingItemEval(itemId)).post(
            Requests.ItemRequest(itemId)
        ).toLong()
    }

    /**
     * user_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Creates an account without an existing token, sending the name and the same device
     * identifiers as the token call.
     */
    fun usersCreate(name: String): User {
        return Api("/users/create") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.UsersCreate(name, deviceId, adId!!, AccountUtil.serialNumber(context)), false)
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * A ServerException with code 100 (unknown user) logs the user out locally by clearing user.
     * The exception is always rethrown, including after that logout.
     */
    fun usersToken(): User {
        try {
            // Same request as getToken's first step, but without the daily-init follow-up.
            return Api("/users/token") {
                ResponsesUsers.UsersStatus.fromJson(it).update(user)
            }.post(Requests.UsersToken(deviceId, AccountUtil.serialNumber(context), adId), false)
        } catch (e: Exception) {
            if (e is ServerException && e.statusCode == 100) {
                usersLogout()
            }
            throw e
        }
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Renaming requires a session token, which post fills in if missing.
     */
    fun usersEdit(name: String): User {
        return Api("/users/edit") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.UsersEdit(name))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Uploads the image as a form part named "image" of type image/jpeg through the upload
     * overload, which stages it in a temporary file.
     */
    fun usersEditImage(imageUri: Uri): User {
        return Api("/users/edit-image") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.Request(),
            StreamInfo("image", context.contentResolver, imageUri, "image/jpeg"))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The notification setting is stored locally only after the server accepted it.
     */
    fun usersNotification(notification: Int): User {
        return Api("/users/notification") {
            user.state.update(notification)
        }.post(Requests.UsersNotification(notification))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Sent without a token; the parser returns a Boolean derived from the reply.
     */
    fun usersPreLogin(mail: String, password: String): Boolean {
        return Api("/users/prelogin", usersPreLoginEval()).post(
            Requests.UsersLogin(
                mail,
                password,
                AccountUtil.serialNumber(context)
            ),
            false
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Unlike the token and create calls, the login reply is parsed as a full profile.
     */
    fun usersLogin(mail: String, password: String): User {
        return Api("/users/login") {
            ResponsesUsers.UsersMyProfile.fromJson(it).update(user)
        }.post(Requests.UsersLogin(mail, password, AccountUtil.serialNumber(context)), false)
    }

    /**
     * Clears and then refills the list, so the list is briefly empty; the callers take the list's
     * lock around this step.
     */
    private fun <T> ArrayList<T>.replaceAll(list: List<T>) {
        clear()
        addAll(list)
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The lists and the user are touched only after the reply passes checkEntity, so a failed call
     * leaves the previous categories in place.
     */
    fun usersDailyInit(): User {
        return Api("/users/daily-init") {
            ResponsesUsers.UsersDailyInit.fromJson(it).let {
                // Each list is locked separately, so a reader that takes the same lock never sees
                // a half-filled list, though the three lists may be briefly out of step.
                synchronized(feedCategories) {
                    feedCategories.replaceAll(it.toFeedCategories())
                }
                synchronized(posterLabels) {
                    posterLabels.replaceAll(it.toPosterLabels())
                }
                synchronized(itemLabels) {
                    itemLabels.replaceAll(it.toItemLabels())
                }
                it.update(user)
            }
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Attaches a mail and password login to the current session; only the email is recorded
     * locally on success.
     */
    fun usersAddLogin(mail: String, password: String): User {
        return Api("/users/add-login") {
            user.profile.update(email = mail)
        }.post(Requests.UsersLogin(mail, password))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Sends just the new address; the local profile is updated only after success.
     */
    fun usersEditEMail(mail: String): User {
        return Api("/users/edit-email") {
            user.profile.update(email = mail)
        }.post(Requests.UsersLogin(mail))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersEditPassword(password: String, confirmPassword: String): User {
        // The reply is ignored and the current user is returned unchanged.
        return Api("/users/edit-password") {
            user
        }.post(Requests.UsersLogin.forPassword(password, confirmPassword))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Registers the push token together with this device's deviceId.
     */
    fun usersPushToken(pushToken: String): User {
        return Api("/users/push-token") {
            user
        }.post(Requests.UsersPushToken(pushToken, deviceId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Local user data is cleared only after the server confirms the withdrawal.
     */
    fun usersWithdrawal(): User {
        return Api("/users/withdrawal") {
            user.clear()
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    open fun usersMyProfile(): User {
        return Api("/users/myprofile") {
            ResponsesUsers.UsersMyProfile.fromJson(it).update(user)
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersCheerRecovery(targetPoint: Int, achievedRate: Int): User {
        return Api("/users/cheer-recovery") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.UsersCheerRecovery(targetPoint, achievedRate))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The signed purchase JSON and its signature are forwarded unchanged, and the status reply
     * refreshes user.
     */
    fun userPointPurchase(signedJson: String, signature: String): User {
        return Api("/users/point-purchase-for-android-v3") {
            ResponsesUsers.UsersStatus.fromJson(it).update(user)
        }.post(Requests.UsersPointPurchase(signedJson, signature))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    open fun usersCheerSummary(): List<CheerSummary> {
        return Api("/users/cheer-summary", usersCheerSummaryEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Open, like usersCheerSummary and usersRecord, so a subclass can override it.
     */
    open fun usersStats(): StatInfo {
        return Api("/users/stats", usersStatsEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    open fun usersRecord(): List<Record> {
        return Api("/users/record", usersRecordEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersPointPurchaseList(): Map<String, Points> {
        return Api("/users/point-purchase-list", usersPointPurchaseListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersWinStatus(): User {
        return Api("/users/win-status") {
            ResponsesUsers.UsersWinStatus.fromJson(it).update(user)
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    open fun usersInformation(): User {
        return Api("/users/information") {
            ResponsesUsers.UsersInformation.fromJson(it).update(user)
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * The reply body is ignored; the tweet bonus is flagged locally once the call succeeds.
     */
    fun usersTwitterBonus(): User {
        return Api("/users/twitter-bonus") {
            user.profile.update(hasTweeted = true)
        }.post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersMovieAd(): VideoReward.AdInfo {
        return Api("/users/movie-ad", usersMovieAdEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * Updates user from the reply and returns whatever replace makes of the given adInfo.
     */
    fun usersFinishMovieAd(adInfo: VideoReward.AdInfo): VideoReward.AdInfo {
        return Api("/users/finish-movie-ad") {
            ResponsesUsers.UsersFinishMovieAd.fromJson(it).let {
                it.update(user)
                it.replace(adInfo)
            }
        }.post(Requests.UsersFinishMovieAd(adInfo.movieAdId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersSupportList(): List<Subscription> {
        return Api("/users/support-list", usersSupportListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun usersReceiveBonusPoint(): Int {
        // Converts the parser's result with toInt().
        return Api("/users/receive-bonus-point", usersReceiveBonusPointEval()).post(Requests.Request()).toInt()
    }

    /**
     * device_reports
     */
    fun billingProcess(activity: Activity, status: Int, message: String) {
        // Hands the call to ApiTask2 with ApiTask.Failed.None and starts it with execute();
        // billingProcess itself returns nothing, and the reply goes through a pass-through parser.
        ApiTask2(activity, ApiTask.Failed.None) {
            Api("/device-reports/add", billingProcessEval()).post(Requests.BillingProcessRequest(status, message, appVersion))
        }.execute()
    }

    fun saveCategoryCount(fragment: Fragment, index: Int, count: Int) {
        ApiTask2(fragment, ApiTask.Failed.None) {
            // Uses the same endpoint as billingProcess with a different request body that carries
            // an index and a count.
            Api("/device-reports/add", saveCategoryCountEval()).post(Requests.SaveCategoryCount(index, count))
        }.execute()
    }

    /**
     * event_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun eventsList(isCompleted: Boolean): List<EventSummary> {
        // isCompleted is sent as given to choose between completed and other events.
        return Api("/events/list", eventsListEval()).post(Requests.EventsList(isCompleted))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun eventsDetail(posterLabelId: Long): EventSummary {
        return Api("/events/detail", eventsDetailEval()).post(Requests.EventsDetail(posterLabelId))
    }

    /**
     * message_box_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun messageBoxesList(): List<Message> {
        return Api("/message-boxes/list", messageBoxesListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun messageBoxesListV2(page: Long, mailMagazinesOnly: Int): List<Message> {
        // Both the page number and the mail-magazine filter flag are forwarded unchanged.
        return Api("/message-boxes/list-v2", messageBoxesListV2Eval()).post(Requests.MessageBoxesList(page, mailMagazinesOnly))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun messageBoxesReceive(messageId: Long): Int {
        // The parser's result is converted with toInt().
        return Api("/message-boxes/receive", messageBoxesReceiveEval()).post(Requests.MessageBoxesReceive(messageId)).toInt()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun messageBoxesRead(messageIds: List<Long>): List<Long> {
        // The ids are sent and also given to the parser.
        return Api("/message-boxes/read", messageBoxesReadEval(messageIds)).post(Requests.MessageBoxesRead(messageIds))
    }
    /**
     * media_article_api
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun mediaArticleList(lastMediaArticle: MediaArticle?): MediaArticle.Holder {
        // lastMediaArticle may be null; it goes into the request as is.
        return Api("/media-article/list", mediaArticleListEval()).post(Requests.MediaArticleList(lastMediaArticle))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun mediaArticlePointConsumption(mediaArticleId: Long): Long {
        // The article id is sent and also given to the parser; the result is converted with
        // toLong().
        return Api("/media-article/point-consumption", mediaArticlePointConsumptionEval(mediaArticleId)).post(Requests.MediaArticlePointConsumption(mediaArticleId)).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun mediaArticleArticle(mediaArticleId: Long): MediaArticle {
        return Api("/media-article/article", mediaArticleArticleEval()).post(Requests.MediaArticleArticle(mediaArticleId))
    }

    /**
     * community
     */
    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * lastThread may be null and is placed into the request as is.
     */
    fun communityThreadList(posterId: Long, lastThread: CommunityThread?): List<CommunityThread> {
        return Api("/community/thread-list", communityThreadListEval()).post(Requests.CommunityThreadList(posterId, lastThread))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThread(threadId: Long): CommunityThread {
        return Api("/community/thread", communityThreadEval()).post(Requests.CommunityThreadDetail(threadId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentList(threadId: Long, lastComment: CommunityThread.Comment?, order: String?): CommunityThread.CommentHolder {
        // Order is sent only together with a last comment. With lastComment null, both the comment
        // id and the order go out as null, whatever order was passed.
        return Api("/community/thread-comment-list", communityThreadCommentListEval(threadId)).post(
            Requests.CommunityThreadCommentList(threadId, lastComment?.commentId, lastComment?.let { order })
        )
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentAdd(threadId: Long, comment: String, commentId: Long? = null): CommentAdded {
        // commentId defaults to null, so callers adding a top-level comment can omit it.
        return Api("/community/thread-comment-add", communityThreadCommentAddEval()).post(Requests.CommunityThreadCommentAdd(threadId, comment, commentId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentDelete(threadId: Long, commentId: Long): Long {
        // The thread id is given to the parser as well as the request.
        return Api("/community/thread-comment-delete", communityThreadCommentDeleteEval(threadId)).post(Requests.CommunityThreadComment(threadId, commentId)).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentNotice(threadId: Long, commentId: Long): Long {
        return Api("/community/thread-comment-notice", communityThreadCommentNoticeEval(threadId)).post(Requests.CommunityThreadComment(threadId, commentId)).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentLikesAdd(threadId: Long, commentId: Long): Long {
        // Shares the CommunityThreadComment request shape with delete, notice and likes-delete;
        // only the path and parser differ.
        return Api("/community/thread-comment-likes-add", communityThreadCommentLikesAddEval(threadId)).post(Requests.CommunityThreadComment(threadId, commentId)).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun communityThreadCommentLikesDelete(threadId: Long, commentId: Long): Long {
        return Api("/community/thread-comment-likes-delete", communityThreadCommentLikesDeleteEval(threadId)).post(Requests.CommunityThreadComment(threadId, commentId)).toLong()
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun ecPurchseHistoryList(): List<EcPurchaseItem> {
        // Uses the plain common-fields request; the token is filled in by post.
        return Api("/users/ec-purchase-history", ecPurchseHistoryListEval()).post(Requests.Request())
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun ecPurchseDetail(ecItemId: Long): EcPurchaseDetail {
        return Api("/users/ec-purchase-history-detail", ecPurchseDetailEval()).post(Requests.EcPurcaseDetail(ecItemId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun posterUserMuteList(userId: Long, token: String, posterId: Long): List<MuteUser> {
        // The user id and token are put into the request body explicitly. Because needToken
        // defaults to true, post still fills the common token if it is missing.
        return Api("/poster-user-mute/list", posterUserMuteListEval()).post(Requests.PosterUserMuteList(userId, token, posterId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun userPosterBlockAdd(userId: String, token: String, posterId: Long): String {
        // Adding and deleting a block both return the parser's String result.
        return Api("/user-poster-block/add", userPosterBlockAddEval()).post(Requests.UserPosterBlockAdd(userId, token, posterId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun userPosterBlockList(userId: String, token: String): List<BlockPoster> {
        return Api("/user-poster-block/list", userPosterBlockListEval()).post(Requests.UserPosterBlockList(userId, token))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun userPosterBlockDelete(userId: String, token: String, posterId: Long): String {
        return Api("/user-poster-block/delete", userPosterBlockDeleteEval()).post(Requests.UserPosterBlockDelete(userId, token, posterId))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    fun userPosterNoticeSelectOptions(userId: String, token: String): List<String> {
        // Returns the list of option strings produced by the parser.
        return Api("/user-poster-notice/select-options", userPosterNoticeSelectOptionsEval()).post(Requests.UserPosterNoticeSelectOption(userId, token))
    }

    @Throws(
        ResponseException::class,
        Exception::class
    )
    /**
     * A null sub text is sent as an empty string. itemId may be sent as null.
     */
    fun userPosterNoticeAdd(userId: String, token: String, posterId: Long, itemId: Long?, mainText: String, subText: String?): String {
        return Api("/user-poster-notice/add", userPosterNoticeAddEval()).post(Requests.UserPosterNoticeAdd(userId, token, posterId, itemId, mainText, subText ?: ""))
    }

    // Each endpoint's reply parser.
    private fun topIndexEval() = TopIndex
    /**
     * Parsers that need call arguments are created fresh per call with those values; the others
     * are shared objects.
     */
    private fun postersRankingEval() = PosterRanking
    private fun postersSupporterRankingEval() = PosterSupporterRanking
    private fun postersSupporterRankingListEval() = PosterSupporterRankingList
    private fun postersDetailEval(posterId: Long) = PosterDetail(posterId)
    private fun postersFavoriteEval(poster: Poster) = PosterFavorite(poster)
    private fun postersFavoriteForceEval(posterId: Long) = PosterFavoriteForce(posterId)
    private fun postersThanksMessageEval() = PosterThanksMessage
    private fun postersSearchListEval() = PosterSearchList
    private fun postersRecordEval() = PosterRecord
    private fun postersMyFavoriteListEval() = MyFavoriteList
    private fun postersContentCategoryParticipantEval() = PosterContentCategoryParticipantList
    private fun groupsDetailEval() = GroupsDetailParser
    private fun itemsFeedEval() = ItemsFeedParser
    private fun itemsPickupEval() = ItemsPickupParser
    private fun itemsLabelNameEval() = ItemsLabelNameParser
    private fun itemsAddCommentEval() = ItemsAddCommentParser
    private fun itemsStartStreamingEval() = ItemsStartStreamingParser
    private fun itemsStreamingListEval() = ItemsStreamingListParser
    private fun itemsSupporterRankingEval() = ItemsSupporterRankingParser
    private fun itemsCommentNoticeEval() = ItemsCommentNoticePassThrough
    private fun itemsVoiceUrlEval(voiceExists: Boolean) = ItemsVoiceUrlParser(voiceExists)
    private fun itemsVoiceIncrementPlayCountEval(itemId: Long) = ItemsVoiceIncrementPlayCountId(itemId)
    private fun itemsAddZappingItemEval(itemId: Long) = ItemsAddZappingItemId(itemId)
    private fun usersPreLoginEval() = UsersPreLogin
    private fun usersCheerSummaryEval() = UsersCheerSummary
    private fun usersStatsEval() = UsersStats
    private fun usersRecordEval() = UsersRecord
    private fun usersPointPurchaseListEval() = UsersPointPurchaseList
    private fun usersMovieAdEval() = UsersMovieAd
    private fun usersSupportListEval() = UsersSupportListMapper
    private fun usersReceiveBonusPointEval() = UsersReceiveBonusPoint
    private fun billingProcessEval() = BillingProcessPassThrough
    private fun saveCategoryCountEval() = CategoryCountPassthrough
    private fun eventsListEval() = EventsListParser
    private fun eventsDetailEval() = EventsDetailParser
    private fun messageBoxesListEval() = MessageBoxesListParser
    private fun messageBoxesListV2Eval() = MessageBoxesListV2Parser
    private fun messageBoxesReceiveEval() = MessageBoxesReceivePoint
    private fun messageBoxesReadEval(messageIds: List<Long>) = MessageBoxesReadIds(messageIds)
    private fun mediaArticleListEval() = MediaArticleListParser
    private fun mediaArticlePointConsumptionEval(articleId: Long) = MediaArticlePointConsumptionId(articleId)
    private fun mediaArticleArticleEval() = MediaArticleArticleParser
    private fun communityThreadListEval() = CommunityThreadListParser
    private fun communityThreadEval() = CommunityThreadParser
    private fun communityThreadCommentListEval(threadId: Long) = CommunityThreadCommentListParser(threadId)
    private fun communityThreadCommentAddEval() = CommunityThreadCommentAddParser
    private fun communityThreadCommentDeleteEval(threadId: Long) = CommunityThreadCommentDeleteId(threadId)
    private fun communityThreadCommentNoticeEval(threadId: Long) = CommunityThreadCommentNoticeId(threadId)
    private fun communityThreadCommentLikesAddEval(threadId: Long) = CommunityThreadCommentLikesAddId(threadId)
    private fun communityThreadCommentLikesDeleteEval(threadId: Long) = CommunityThreadCommentLikesDeleteId(threadId)
    private fun ecPurchseHistoryListEval() = EcPurchaseHistoryListParser
    private fun ecPurchseDetailEval() = EcPurchaseDetailParser
    private fun posterUserMuteListEval() = MuteUserList
    private fun userPosterBlockAddEval() = UserPosterBlockAddPassthrough
    private fun userPosterBlockListEval() = UserPosterBlockList
    private fun userPosterBlockDeleteEval() = UserPosterBlockDeletePassthrough
    private fun userPosterNoticeSelectOptionsEval() = UserPosterNoticeSelectOptions
    private fun userPosterNoticeAddEval() = UserPosterNoticeAddPassthrough
}
