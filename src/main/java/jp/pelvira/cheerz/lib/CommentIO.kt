/*
 * Wraps a Socket.IO client for one live item's comment room. On connect it emits "init" with a
 * room id built from itemId and the cheerz flag. Each on* method adds a listener that takes String
 * payloads, parses them with Gson into the nested DTO classes and converts them to LiveComment,
 * CollabRequest, ViewerInfo or LiveRanking. Payloads are dropped unless the owning Activity or
 * Fragment is still alive, and reactions are posted through a Handler. Callers chain on*
 * registrations and connect(), and end with disconnect(), which emits a leave message before
 * closing the socket.
 */
package jp.pelvira.cheerz.lib

import android.app.Activity
import android.os.Build
import android.os.Handler
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import jp.pelvira.cheerz.lib.models.CollabRequest
import jp.pelvira.cheerz.lib.models.LiveComment
import jp.pelvira.cheerz.lib.models.LiveRanking
import jp.pelvira.cheerz.lib.models.ViewerInfo
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the two factories, which set exactly one
 * of activity or fragment; that choice decides how alive is computed.
 */
internal class CommentIO private constructor(private var activity: Activity?,
                                             private var fragment: Fragment?,
                                             internal val itemId: Long,
                                             internal val cheerz: Boolean,
                                             url: String) {

    companion object {
        fun createForCheerz(activity: Activity,
                            itemId: Long,
                            url: String): CommentIO {
            // With cheerz true the room id is the bare itemId, for example 42 gives "42".
            return CommentIO(activity, null, itemId, true, url)
        }

        fun createForPost(fragment: Fragment,
                          itemId: Long,
                          url: String): CommentIO {
            // With cheerz false the room id gets a "_cheerpos" suffix, for example 42 gives
            // "42_cheerpos".
            return CommentIO(null, fragment, itemId, false, url)
        }
    }

    /**
     * All fields have defaults, so keys missing from the JSON keep their initial values; a payload
     * without "type" is handled as type 1.
     */
    class Comment {
        companion object {
            fun fromJson(json: String): Comment {
                return Gson().fromJson(json, Comment::class.java)
            }
        }

        /**
         * toComment maps this code: 1 is a comment, 2 a cheer, 5 a ranking, 7 Twitter and 8 Enter.
         * Any other value yields null, and onComment drops it.
         */
        val type = 1
        val data = Data()

        class Data {
            var comment_id: Long = 0
            var item_id: Long = 0
            val name = ""
            val comment = ""
            var user_id: Long = 0
            var cheer_count: Int = 0
            val s_image_url = ""
            var muted: Int = 0
            // Nullable because ranking entries appear only in type 5 payloads; toComment reads it
            // through orEmpty, so an absent list gives an empty ranking.
            var ranking: List<Ranking>? = null
        }

        fun toComment(): LiveComment? {
            return when (type) {
                1 -> LiveComment(data.comment_id, data.item_id, LiveComment.Type.Comment,
                                 data.comment, data.name, data.user_id, data.cheer_count,
                                 data.s_image_url, data.muted)
                2 -> LiveComment(data.comment_id, data.item_id, LiveComment.Type.Cheer,
                                 data.comment)
                // For example, type 5 with two ranking entries gives one Ranking LiveComment to
                // which addRanking is called twice, in payload order.
                5 -> {
                    val ranking = LiveComment(data.comment_id, data.item_id,
                                              LiveComment.Type.Ranking)
                    data.ranking.orEmpty().forEach {
                        ranking.addRanking(it.rank, it.name, it.cheer_count, it.s_image_url)
                    }
                    ranking
                }
                7 -> LiveComment(data.comment_id, data.item_id, LiveComment.Type.Twitter,
                                 name = data.name)
                8 -> LiveComment(data.comment_id, data.item_id, LiveComment.Type.Enter,
                                 name = data.name)
                else -> null
            }
        }
    }

    class Ranking {
        var rank = 0
        val name = ""
        var cheer_count = 0
        val s_image_url = ""
    }

    class Cheered {
        companion object {
            fun fromJson(json: String): Cheered {
                return Gson().fromJson(json, Cheered::class.java)
            }
        }

        val data = Data()

        class Data {
            var item_id: Long = 0
            val room_id = ""
            val name = ""
            var cheer_count = 0
            var muted = 0
            val s_image_url = ""
        }

        /**
         * A cheer payload carries no comment id, so the id is always 0 here.
         */
        fun toComment(): LiveComment {
            return LiveComment(0, data.item_id, LiveComment.Type.Cheer,
                               name = data.name, cheerCount = data.cheer_count,
                               imageUrl = data.s_image_url, muted = data.muted)
        }
    }

    class AcceptCollabRequest {
        companion object {
            fun fromJson(json: String): AcceptCollabRequest {
                return Gson().fromJson(json, AcceptCollabRequest::class.java)
            }
        }

        val data = Data()

        class Data {
            val room_id = ""
            val request = mutableListOf<Request>()
        }

        class Request {
            var streaming_collaboration_id: Long = 0
            val poster_name = ""
            val image_url = ""
            val s_image_url = ""
        }

        /**
         * An empty request list still yields a CollabRequest that carries the room id.
         */
        fun toRequest(): CollabRequest {
            val req = CollabRequest(data.room_id)
            data.request.forEach {
                req.addRequest(it.streaming_collaboration_id, it.poster_name,
                               it.image_url, it.s_image_url)
            }
            return req
        }
    }

    class Viewer {
        companion object {
            fun fromJson(json: String): Viewer {
                return Gson().fromJson(json, Viewer::class.java)
            }
        }

        val data = Data()

        class Data {
            var item_id: Long = 0
            var viewer_count: Int = 0
            var cheer_count: Int = 0
            var left_time: Long = 0
            var guest_poster_id: Long = 0
            var is_static_image: Int = 0
            var static_image_url: String? = null
        }

        /**
         * left_time is multiplied by 1000, so 90 becomes 90000. The image URL is passed only when
         * is_static_image is positive; otherwise, or when the URL is null, an empty string is
         * passed.
         */
        fun toViewer(): ViewerInfo {
            return ViewerInfo(data.item_id, data.viewer_count, data.cheer_count,
                              data.left_time * 1000,
                              if (data.is_static_image > 0) data.static_image_url.orEmpty() else "",
                              data.guest_poster_id)
        }
    }

    class RankingMessage {
        companion object {
            fun fromJson(json: String): RankingMessage {
                return Gson().fromJson(json, RankingMessage::class.java)
            }
        }

        val type = 1
        val data = Data()

        class Data {
            var item_id: Long = 0
            val room_id = ""
            var my_rank = 0
            val short_name_ja = ""
            val short_name_en = ""
            var rank_type = 0
            var target_cheer = 0
            var target_rank = 0
            var time: Long = 0
        }

        /**
         * Returns null when LiveRanking does not recognise either the message type or rank_type;
         * onRankingMessage then drops the message.
         */
        fun toRanking(): LiveRanking? {
            val msgType = LiveRanking.typeOf(type)
            val rankType = LiveRanking.rankTypeOf(data.rank_type)
            return if (msgType == null || rankType == null) {
                null
            } else {
                LiveRanking(msgType, data.item_id, rankType, data.short_name_ja,
                            data.short_name_en, data.my_rank, data.target_cheer,
                            data.target_rank, data.time)
            }
        }
    }

    private val socket: Socket = IO.socket(properUrl(url))

    /**
     * Handler() binds to the Looper of the thread running the constructor, and every reaction runs
     * on that thread. It throws if that thread has no Looper.
     */
    private val handler = Handler()

    // Replaces a leading "ws" scheme prefix with "http"
    private fun properUrl(url: String): String {
        return if (!url.startsWith("ws")) url
        else "http" + url.substring(2 until url.length)
    }

    init {
        socket.on(Socket.EVENT_CONNECT) { _ ->
            LogUtil.d("CommentIO", "connect")
            val json = JSONObject()
            json.put("item_id", itemId)
            // Same room id as the factories describe; disconnect() rebuilds it the same way, so
            // the two must stay in step.
            json.put("room_id", if (cheerz) "$itemId" else "${itemId}_cheerpos")
            socket.emit("init", json)
        }
        socket.on("error") { args ->
            LogUtil.d("CommentIO", "error:", args.toString())
        }
    }

    /**
     * The Activity is checked first. isDestroyed exists only from API 17, so older versions check
     * isFinishing alone. A Fragment counts as alive only while it is added and its host activity
     * exists and is not finishing or destroyed. With neither owner set, the result is false and
     * every event is dropped.
     */
    private val alive: Boolean
        get() {
            activity?.let {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) !(
                        it.isFinishing || it.isDestroyed)
                else !it.isFinishing
            }
            fragment?.let {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    it.isAdded && !(it.activity == null ||
                                    it.activity?.isFinishing == true ||
                                    it.activity?.isDestroyed == true)
                } else it.isAdded && !(it.activity == null || it.activity?.isFinishing == true)
            }
            return false
        }

    /**
     * The listener runs on the socket's event thread. Non-String arguments are ignored, and alive
     * is checked when the payload arrives, not again when the posted block runs. Each call adds
     * another listener, so registering twice delivers each comment twice.
     */
    fun onComment(reaction: (LiveComment) -> Unit): CommentIO {
        socket.on("comment") { args ->
            args.filterIsInstance<String>().filter { alive }.forEach { json ->
                LogUtil.d("CommentIO.Comment:", json)
                handler.post {
                    // Parsing and conversion happen inside the posted block, so they run on the
                    // handler's thread; unknown types give null and never reach reaction.
                    Comment.fromJson(json).toComment()?.let { reaction(it) }
                }
            }
        }
        return this
    }

    fun onCollabRequest(reaction: (CollabRequest) -> Unit): CommentIO {
        socket.on("accept-collaboration-request") { args ->
            args.filterIsInstance<String>().filter { alive }.forEach { json ->
                LogUtil.d("CommentIO.CollaborationRequest", json)
                handler.post {
                    // Each String argument becomes its own posted reaction, even when one event
                    // carries several.
                    reaction(AcceptCollabRequest.fromJson(json).toRequest())
                }
            }
        }
        return this
    }

    fun onViewer(reaction: (ViewerInfo) -> Unit): CommentIO {
        socket.on("viewer") { args ->
            args.filterIsInstance<String>().filter { alive }.forEach { json ->
                handler.post {
                    // Unlike the other listeners this one logs nothing.
                    reaction(Viewer.fromJson(json).toViewer())
                }
            }
        }
        return this
    }

    fun onCheer(reaction: (LiveComment) -> Unit): CommentIO {
        socket.on("cheer") { args ->
            args.filterIsInstance<String>().filter { alive }.forEach { json ->
                LogUtil.d("CommentIO.Cheer", json)
                handler.post {
                    // Every cheer payload produces a reaction, because Cheered.toComment never
                    // returns null.
                    reaction(Cheered.fromJson(json).toComment())
                }
            }
        }
        return this
    }

    fun onRankingMessage(reaction: (LiveRanking) -> Unit): CommentIO {
        socket.on("ranking-message") { args ->
            args.filterIsInstance<String>().filter { alive }.forEach { json ->
                LogUtil.d("CommentIO.RankingMessage", json)
                handler.post {
                    // let(reaction) passes the LiveRanking straight on and skips nulls from
                    // toRanking.
                    RankingMessage.fromJson(json).toRanking()?.let(reaction)
                }
            }
        }
        return this
    }

    fun onDisconnect(reaction: () -> Unit): CommentIO {
        socket.on("disconnect") { args ->
            for (a in args)
                // Only the server-initiated reason string triggers the reaction; other reasons,
                // including a close started by this client, are ignored.
                if (a is String && a == "io server disconnect" && alive) {
                    handler.post { reaction() }
                    // break posts at most one reaction per disconnect event.
                    break
                }
        }
        return this
    }

    /**
     * Returns this so it can close a chain of on* registrations.
     */
    fun connect(): CommentIO {
        socket.connect()
        return this
    }

    fun disconnect() {
        // The payload repeats the item and room ids sent in "init" on connect.
        val json = JSONObject()
        json.put("item_id", itemId)
        json.put("room_id", if (cheerz) "$itemId" else "${itemId}_cheerpos")
        // The leave message is emitted first, while the socket is still open, and only then is the
        // socket closed.
        socket.emit("disconnect", json)
        socket.disconnect()
    }

    /**
     * Mirrors the socket's current state: true before connect() succeeds and after a disconnect.
     */
    val notConnected: Boolean
        get() = !socket.connected()
}
