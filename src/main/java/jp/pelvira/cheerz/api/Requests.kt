/*
 * Builds the request bodies sent to the app's JSON API, one nested class per call, with Gson's
 * SerializedName marking the top-level keys. Every class extends Request, which snapshots the
 * current user's uid and token from Backend into a "Common" block when the object is built. Each
 * subclass adds a "Data" object whose property names are the wire field names. Constructors
 * convert app values into wire form: zero ids become null or stay unset, booleans become 1 or 0,
 * and Calendar values become formatted dates or a year plus a 1-based month. Because the snapshot
 * happens at construction, a request built before Backend holds a user carries an empty uid and a
 * null token.
 */
package jp.pelvira.cheerz.api

import android.os.Build
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.utils.AccountUtil

/**
 * Namespace only; apart from the shared ranking date formatter it holds no state across requests.
 */
object Requests {

    /**
     * Shared yyyy-MM-dd formatter obtained from CalendarUtil, used by PostersRanking for daily
     * dates; PostersSupporterRanking builds its own formatter instead.
     */
    private val rankingDate: DateFormat =
        CalendarUtil.sharedInstance().getFormatter("yyyy-MM-dd")

    /**
     * Base of every request; open so each call class inherits the Common block, which is built by
     * a property initializer and so exists before any subclass constructor body runs.
     */
    open class Request {
        @SerializedName("Common")
        val common: Common = Common()

        // 共通パラメータ
        // すべてのAPIコールで必要
        class Common {
            // Falls back to an empty string when Backend, its user or the profile is missing, so
            // uid is never null.
            val uid : String
            // Nullable and mutable: it is null when no user is present and can be reassigned after
            // construction.
            var token : String?

            init {
                // Read once per request object, so a later login or token change does not update
                // requests already built.
                uid = Backend.backend?.user?.profile?.uid ?: ""
                token = Backend.backend?.user?.token
            }
        }

    }

    /**
     * A posterId of 0 becomes a null poster_id, e.g. PosterRequest(0) sends no id while
     * PosterRequest(12) sends 12.
     */
    class PosterRequest (posterId: Long) : Request() {
        @SerializedName("Data")
        val data: Data = Data(if (posterId != 0L) posterId else null)
        class Data (val poster_id: Long?)
    }

    /**
     * Unlike PosterRequest, an itemId of 0 is sent as is.
     */
    class ItemRequest (itemId: Long) : Request() {
        @SerializedName("Data")
        val data: Data = Data(itemId)
        class Data (val item_id: Long)
    }
    
    // ユーザログイン
    class UsersLogin : Request {
        /**
         * This initializer creates Data before any secondary constructor body runs, which is why
         * each constructor below can fill its fields in place; fields a constructor does not touch
         * stay null.
         */
        @SerializedName("Data")
        val data: Data = Data()

        /**
         * Leaves every Data field null; forPassword starts from this.
         */
        constructor(){}

        // パスワード登録によるログイン
        constructor(mail: String, pass: String){
            // mail and email receive the same address in every constructor that takes one.
            this.data.mail = mail
            this.data.email = mail
            this.data.password = pass
            this.data.device_id = Backend.backend?.deviceId
            // device_code joins the platform prefix with the OS release, e.g. release "13" gives
            // "Android13".
            this.data.device_code = "Android${Build.VERSION.RELEASE}"
            this.data.model = Build.MODEL
        }

        // アカウントによるログイン
        constructor(mail: String) {
            // Sets only the address; password and device fields stay null.
            this.data.mail = mail
            this.data.email = mail
        }

        constructor(mail: String, pass: String, subAccount: Long) {
            this.data.mail = mail
            this.data.email = mail
            this.data.password = pass
            this.data.device_id = Backend.backend?.deviceId
            this.data.device_code = "Android${Build.VERSION.RELEASE}"
            this.data.model = Build.MODEL
            // Same as the password login, plus a sub_account value produced by
            // AccountUtil.toServer from the caller's id.
            this.data.sub_account = AccountUtil.toServer(subAccount)
        }

        class Data {
            var mail : String? = null
            var email : String? = null
            var password : String? = null
            var confirm_password : String? = null
            var device_id : String? = null
            var device_code : String? = null
            var model : String? = null
            var sub_account: Long? = null
        }

        companion object {

            /**
             * Builds a login body carrying only the new password and its confirmation, with no
             * address or device fields; the two values are not compared here.
             */
            fun forPassword(password: String, confirmPassword: String) : UsersLogin {
                val login = UsersLogin()
                login.data.password = password
                login.data.confirm_password = confirmPassword
                return login
            }
        }
    }

    // トークン登録
    class UsersToken : Request {
        @SerializedName("Data")
        val data: Data

        /**
         * Build.MODEL is read at construction; of the four values only ad_id may be null.
         */
        constructor(deviceId: String, subAccount: Long, adId: String?) {
            data = Data(deviceId, Build.MODEL, AccountUtil.toServer(subAccount), adId)
        }

        class Data(val device_id: String, val model: String, val sub_account: Long, val ad_id: String?)
    }

    // プッシュ通知トークン登録
    class UsersPushToken (token: String, deviceId: String) : Request() {
        @SerializedName("Data")
        val data: Data = Data(token, deviceId)
        class Data (val token: String, val device_id: String)
    }

    // ユーザ登録
    class UsersCreate : Request {
        @SerializedName("Data")
        val data : Data

        constructor(name: String, deviceId: String, adId: String, subAccount: Long) {
            // device_code gets the "Android" prefix while version carries the bare OS release, so
            // release "13" gives "Android13" and "13"; Data lets sub_account default to null, but
            // this constructor always supplies it.
            data = Data(deviceId, "Android${Build.VERSION.RELEASE}", "4" /* Android */, Build.VERSION.RELEASE, name, Build.MODEL, AccountUtil.toServer(subAccount), adId)
        }

        class Data (
                val device_id: String,
                val device_code: String,
                val device_type: String,
                val version: String,
                val name: String,
                val model: String,
                val sub_account: Long? = null,
                val ad_id: String
        )
    }

    // 登録名変更
    class UsersEdit (name: String) : Request() {
        @SerializedName("Data")
        val data: Data = Data(name)
        class Data (val name: String)
    }

    // 追い回復
    class UsersCheerRecovery(point: Int, rate: Int) : Request() {
        /**
         * point and rate are sent unchanged; no range is checked here.
         */
        @SerializedName("Data")
        val data : Data = Data(point, rate)
        class Data (val point: Int, val rate: Int)
    }

    // ポイント購入の同期
    class UsersPointPurchase (signedJson: String, signature: String) : Request() {
        /**
         * The signed JSON and signature pass through untouched under signed_data and signature.
         */
        @SerializedName("Data")
        val data: Data = Data(signedJson, signature)
        class Data (val signed_data: String, val signature: String)
    }

    // 通知
    class UsersNotification (notification: Int) : Request() {
        @SerializedName("Data")
        val data: Data = Data(notification)
        class Data (val notification: Int)
    }

    // 動画広告の終了同期
    class UsersFinishMovieAd (adId: Long) : Request() {
        /**
         * The ad id goes out under the key movie_ad_id.
         */
        @SerializedName("Data")
        val data: Data = Data(adId)
        class Data (val movie_ad_id: Long)
    }

    // ロゴ集計灯篭
    class PostersRanking : Request {
        @SerializedName("Data")
        val data: Data = Data()

        /**
         * The label id picks the ranking type, while only the calendar picks the period:
         * RANKING_TODAY and RANKING_YESTERDAY both give type "daily", so the caller must pass a
         * calendar already set to the intended day. Example: RANKING_THIS_MONTH with a calendar in
         * March gives type "monthly", the calendar's year, and month 2 + 1 = 3.
         */
        constructor(calendar: Calendar, labelId: Long, categoryId: Long) {
            // Long.MIN_VALUE 付近の予約IDは日別・月別ランキングを表す
            if (labelId == Term.RANKING_TODAY || labelId == Term.RANKING_YESTERDAY) {
                this.data.type = "daily"
                // Only the daily branch sets date, formatted by the shared yyyy-MM-dd formatter.
                this.data.date = rankingDate.format(calendar.time)
            } else if (labelId == Term.RANKING_THIS_MONTH || labelId == Term.RANKING_LAST_MONTH) {
                this.data.type = "monthly"
                this.data.year = calendar.get(Calendar.YEAR)
                this.data.month = calendar.get(Calendar.MONTH) + 1
            } else {
                // Any other id, including 0, is treated as a real label and sent as
                // poster_label_id.
                this.data.type = "label"
                this.data.poster_label_id = labelId
            }

            // A categoryId of 0 leaves category_id unset.
            if (categoryId != 0L) {
                this.data.category_id = categoryId
            }
        }

        /**
         * Each constructor branch fills only its own fields; the rest stay null.
         */
        class Data {
            var type : String? = null
            var date : String? = null
            var year : Int? = null
            var month : Int? = null
            var poster_label_id : Long? = null
            var category_id : Long? = null
        }
    }

    // サマリーランキング
    class PostersRankingSummary(contentCategory: Long) : Request() {
        /**
         * contentCategory is sent as is, with no zero check.
         */
        @SerializedName("Data")
        val data: Data = Data(contentCategory)
        class Data (
                val content_category: Long
        )
    }

    // ブランド公表
    class PostersSupporterRanking: Request {
        @SerializedName("Data")
        val data: Data

        /**
         * Every value is derived from the event: the helpers below fill year and month only for
         * Monthly events and date only for Daily and Weekly events, leaving the others null; the
         * label and category ids come from the event's own getters.
         */
        constructor(posterId: Long, event: Supporter.Event) {
            data = Data(
                posterId,
                Supporter.Event.typeOf(event.type),
                getYear(event),
                getMonth(event),
                getDateString(event),
                event.getLabelId(),
                event.getCategoryId()
            )
        }

        private fun getYear(event: Supporter.Event): Int? {
            return when (event.type) {
                Supporter.Event.Type.Monthly -> event.date[Calendar.YEAR]
                else -> null
            }
        }

        private fun getMonth(event: Supporter.Event): Int? {
            // 注意！ 0 1 月
            return when (event.type) {
                // Example: a date in December has Calendar.MONTH 11, so month is sent as 12.
                Supporter.Event.Type.Monthly -> event.date[Calendar.MONTH] + 1
                else -> null
            }
        }

        private fun getDateString(event: Supporter.Event): String? {
            return when (event.type) {
                    Supporter.Event.Type.Daily, Supporter.Event.Type.Weekly -> {
                        // Unlike rankingDate, a new formatter using the device's default locale is
                        // made on each call; Weekly events send this single date rather than a
                        // year and month.
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        format.format(event.date.time)
                    }
                    else -> null
            }
        }

        class Data (
                val poster_id: Long,
                val type: String,
                val year : Int?,
                val month : Int?,
                val date : String?,
                val poster_label_id : Long?,
                val category_id: Long?
        )
    }

    class PostersSupporterRankingList(posterId: Long) : Request() {
        @SerializedName("Data")
        val data: Data = Data(posterId)

        class Data (
                val poster_id: Long
        )
    }

    // お気に入り登録・解除
    class PostersFavorite (posterId: Long, favorite: Boolean): Request() {
        /**
         * true becomes 1 and false becomes 0.
         */
        @SerializedName("Data")
        val data: Data = Data(posterId, if(favorite) { 1 } else { 0 })

        class Data (val poster_id: Long, val favorite: Int)
    }

    // ブランドカテゴリ別参加ブランド一覧
    class PostersContentCategoryParticipant(categoryId: Long) : Request() {
        @SerializedName("Data")
        val data: Data = Data(categoryId)

        class Data (
            val category_id: Long
        )
    }

    // グループ追い状況
    class GroupsDetail(groupId: Long): Request() {
        @SerializedName("Data")
        val data: Data = Data(groupId)

        class Data(
            val group_id: Long
        )
    }

    // タイムライン
    class ItemsFeed(conf: FeedConf): Request() {
        @SerializedName("Data")
        val data: Data

        /**
         * All fields are set by the init block below; fields it does not set stay null, except
         * sort, which is fixed to "new".
         */
        class Data(conf: FeedConf) {
            var poster_id : Long? = null // ブランドID
            var group_id : Long? = null // グループID
            var item_label_id : Long? = null // ライフログカテゴリID
            var content_category : Long? = null // ブランドカテゴリID
            var poster_label_id : Long? = null // ロゴ集計灯篭ID
            var item_id : Long? = null // 取得の起点となる投稿ID
            var news_id : Long? = null // 取得の起点となるロゴニュース記事ID
            var limit : Int? = null // 取得上限
            var timeline : String? = null
            val sort = "new" // 表示順
            var my_voice : Int? = null // 1 の場合、自分のコメントフィードを返します。
            var voice : Int? = null // 1の場合、voiceのみ表示
            var streaming: Int? = null // 1の場合　ストリーミング配信フィード
            var mylist: Int? = null // 1の場合　マイページのマイリスト
            var favorite: Int? = null // 1の場合　お気に入りフィード

            init {
                // Favorite, MyPage and Streaming feeds set only their flag and skip initIds, so
                // the poster, group, label and category ids never reach the body for them; every
                // other conf copies its non-zero ids.
                when(conf) {
                    is FeedConf.Favorite -> this.favorite = 1
                    is FeedConf.MyPage -> this.mylist = 1
                    is FeedConf.Streaming -> this.streaming = 1
                    else -> initIds(conf)
                }
                // These three run for every conf type, after the branch above, so limit, timeline
                // and voice flags apply to all feeds.
                initLimit(conf)
                initTimeline(conf)
                initVoice(conf)
            }

            /**
             * Each id is copied only when non-zero, so 0 means not given; e.g. posterId 7 with
             * groupId 0 sets poster_id 7 and leaves group_id null.
             */
            private fun initIds(conf: FeedConf) {
                if (conf.posterId != 0L) {
                    this.poster_id = conf.posterId
                }
                if (conf.groupId != 0L) {
                    this.group_id = conf.groupId
                }
                if (conf.labelId != 0L) {
                    this.item_label_id = conf.labelId
                }
                if (conf.categoryId != 0L) {
                    this.content_category = conf.categoryId
                }
                if (conf.posterLabelId != 0L) {
                    this.poster_label_id = conf.posterLabelId
                }
                if (conf.itemId != 0L) {
                    this.item_id = conf.itemId
                }
                if (conf.newsId != 0L) {
                    this.news_id = conf.newsId
                }
            }

            /**
             * A zero or negative limit leaves limit null.
             */
            private fun initLimit(conf: FeedConf) {
                if (conf.limit > 0) {
                    this.limit = conf.limit
                }
            }

            /**
             * For Favorite, MyPage and Streaming feeds, which skip initIds, this is the only place
             * news_id and item_id get set, and only when a timeline is given.
             */
            private fun initTimeline(conf: FeedConf) {
                val timeline = conf.timeline
                if (timeline != null) {
                    this.timeline = timeline
                    if (conf.newsId != 0L) {
                        this.news_id = conf.newsId
                    }
                    if (conf.itemId != 0L) {
                        this.item_id = conf.itemId
                    }
                    this.posted_time = conf.postedAt / 1000
                }
            }

            /**
             * Each flag is set to 1 only when its boolean is true; false leaves it null rather
             * than 0.
             */
            private fun initVoice(conf: FeedConf) {
                if (conf.voiceOnly) {
                    this.voice = 1
                }
                if (conf.myVoiceOnly) {
                    this.my_voice = 1
                }
            }
            var posted_time: Long? = null
        }

        init {
            data = Data(conf)
        }
    }

    // 追い投稿
    class ItemsCheer(itemId: Long, count: Int): Request() {
        /**
         * count goes out under the key cheer.
         */
        @SerializedName("Data")
        val data: Data = Data(itemId, count)

        class Data (
            val item_id: Long,
            val cheer: Int
        )
    }

    // ライフログカテゴリ名
    class ItemsLabelName (labelId: Long): Request() {
        @SerializedName("Data")
        val data : Data = Data(labelId)

        class Data (
                val item_label_id: Long
        )
    }

    // ピックアップ（タイムライン）
    class ItemsPickup (contentCategory: Long, posterLabelId: Long, itemLabelId: Long, favoriteFeed: Long): Request() {
        /**
         * When all four ids are 0 the whole Data block is null; otherwise Data nulls each zero id
         * separately, e.g. (5, 0, 0, 0) sends only content_category 5.
         */
        @SerializedName("Data")
        val data: Data? = if (contentCategory == 0L && posterLabelId == 0L && itemLabelId == 0L && favoriteFeed == 0L) {
            null
        } else {
            Data(contentCategory, posterLabelId, itemLabelId, favoriteFeed)
        }

        class Data (contentCategory: Long, posterLabelId: Long, itemLabelId: Long, favoriteFeed: Long) {
            val content_category: Long? = if (contentCategory != 0L) contentCategory else null
            val poster_label_id: Long? = if (posterLabelId != 0L) posterLabelId else null
            val item_label_id: Long? = if (itemLabelId != 0L) itemLabelId else null
            val favorite_feed: Long? = if (favoriteFeed != 0L) favoriteFeed else null
        }
    }

    // コメント投稿
    class ItemsAddComment (itemId: Long, comment: String): Request() {
        @SerializedName("Data")
        val data : Data = Data(itemId, comment)

        class Data (
                val item_id: Long,
                val comment: String
        )
    }

    // コメント通知済登録
    class ItemsCommentNotice(commentId: Long): Request() {
        @SerializedName("Data")
        val data : Data = Data(commentId)

        class Data (
            val item_comment_id: Long
        )
    }

    // 音声のみかどうか
    class ItemsVoice (itemId: Long) : Request() {
        @SerializedName("Data")
        val data : Data = Data(itemId)

        class Data (
                val item_id: Long
        )
    }

    // 課金処理
    class BillingProcessRequest (status: Int, message: String, appVersion: String) : Request() {
        /**
         * The body nests twice: "Data" holds type 1 and an inner data object with a timestamp, the
         * status, the message and the app version.
         */
        @SerializedName("Data")
        val data = Data(status, message, appVersion)

        class InnerData(
                val time_in_millis: Long,
                val status: Int,
                val message: String,
                val app_version: String
        )
        class Data(status: Int, message: String, appVersion: String) {
            val type = 1 // 課金
            // System.currentTimeMillis is read when the request object is built, not when it is
            // sent.
            val data = InnerData(System.currentTimeMillis(), status, message, appVersion)
        }
    }

    // タブ切替保存
    class SaveCategoryCount (index: Int, count: Int) : Request() {
        /**
         * Same two-level shape as BillingProcessRequest, but with type 2 and no timestamp; index
         * and count are sent unchanged.
         */
        @SerializedName("Data")
        val data = Data(index, count)

        class InnerData(
                val index: Int,
                val count: Int
        )
        class Data(index: Int, count: Int) {
            val type = 2 // タブ切替
            val data = InnerData(index, count)
        }
    }

    // イベント一覧
    class EventsList (finished: Boolean): Request() {
        /**
         * true becomes 1 and false becomes 0.
         */
        @SerializedName("Data")
        val data: Data = Data(if(finished) { 1 } else { 0 })

        class Data (val finished: Int)
    }

    // イベント詳細
    class EventsDetail(posterLabelId: Long) : Request() {
        @SerializedName("Data")
        val data: Data = Data(posterLabelId)
        class Data(val poster_label_id: Long)
    }

    // メールボックス一覧
    class MessageBoxesList (page: Long, isMailMagazine: Int): Request() {
        /**
         * page and the mail_magazine flag are passed through unchanged.
         */
        @SerializedName("Data")
        val data : Data = Data(page, isMailMagazine)

        class Data (
            val page: Long,
            val mail_magazine: Int
        )
    }

    // メールボックス受信
    class MessageBoxesReceive (messageId: Long): Request() {
        @SerializedName("Data")
        val data : Data = Data(messageId)

        class Data (
            val message_box_id: Long
        )
    }

    // メールボックス既読
    class MessageBoxesRead (messageIds: List<Long>) : Request() {
        /**
         * The ids go out as one list under the singular key message_box_id.
         */
        @SerializedName("Data")
        val data: Data = Data(messageIds)

        class Data (
            val message_box_id: List<Long>
        )
    }

    // ロゴ記事一覧
    class MediaArticleList (last: MediaArticle?): Request() {
        /**
         * The defaults form the first-page body: limit 10, with no timeline, id or time.
         */
        class Data (
            val limit: Int = 10,
            val timeline: String? = null,
            val news_id: Long? = null,
            val posted_time: Long? = null
        )

        /**
         * With no previous article the default body is sent. Otherwise timeline is "prev", news_id
         * is the last article's id and posted_time is its postedTime divided by 1000. The integer
         * division drops the remainder, e.g. 1699999 becomes 1699.
         */
        @SerializedName("Data")
        val data: Data = if (last == null) {
            Data()
        } else {
            Data(timeline = "prev", news_id = last.articleId, posted_time = (last.postedTime / 1000))
        }
    }

    // ロゴ記事ポイント消費
    class MediaArticlePointConsumption (articleId: Long): Request() {
        @SerializedName("Data")
        val data: Data = Data(articleId)
        class Data (
                val news_id: Long
        )
    }

    // ロゴ記事記事
    class MediaArticleArticle (articleId: Long): Request() {
        @SerializedName("Data")
        val data: Data = Data(articleId)
        class Data (
                val news_id: Long
        )
    }

    // コミュニティスレッド一覧
    class CommunityThreadList(posterId: Long, thread: CommunityThread?): Request() {
        class Data (
            val poster_id: Long,
            val community_thread_id: Long?,
            val updated_at: Long?
        )

        /**
         * A null thread leaves community_thread_id and updated_at both null; otherwise updatedAt,
         * which may itself be null, is divided by 1000 in the same way.
         */
        @SerializedName("Data")
        val data: Data = Data(
            posterId,
            thread?.threadId,
            thread?.updatedAt?.let { it / 1000 }
        )
    }

    // コミュニティスレッド個別情報
    class CommunityThreadDetail(threadId: Long): Request() {
        class Data (
            val community_thread_id: Long
        )

        @SerializedName("Data")
        val data = Data(threadId)
    }

    // コミュニティスレッドコメント一覧
    class CommunityThreadCommentList(threadId: Long, lastId: Long?, order: String?): Request() {
        class Data (
            val community_thread_id: Long,
            val community_thread_comment_no: Long?,
            val order: String?
        )

        /**
         * lastId and order pass through and may be null; lastId goes out as
         * community_thread_comment_no.
         */
        @SerializedName("Data")
        val data = Data(threadId, lastId, order)
    }

    // コミュニティスレッドコメント追加
    class CommunityThreadCommentAdd(threadId: Long, comment: String, parentId: Long?): Request() {
        class Data (
            val community_thread_id: Long,
            val comment: String?,
            val parent_community_thread_comment_no: Long?
        )

        /**
         * parentId may be null and goes out as parent_community_thread_comment_no.
         */
        @SerializedName("Data")
        val data = Data(threadId, comment, parentId)
    }

    // コミュニティスレッドコメント
    class CommunityThreadComment(threadId: Long, commentId: Long): Request() {
        class Data (
            val community_thread_id: Long,
            val community_thread_comment_no: Long
        )

        /**
         * commentId is sent as the comment number community_thread_comment_no.
         */
        @SerializedName("Data")
        val data = Data(threadId, commentId)
    }

    // ブランドブラウザ購入画面
    class EcPurcaseDetail(ecItemId: Long): Request() {
        class Data (
            val ec_item_id: Long
        )

        @SerializedName("Data")
        val data = Data(ecItemId)
    }

    // ライフログミュートリスト
    class PosterUserMuteList(uid: Long, token: String, posterId: Long): Request() {
        class Data (
            val uid: Long,
            val token: String,
            val poster_id: Long
        )

        /**
         * This body carries its own uid (a Long here) and token from the caller, alongside the uid
         * and token that Request already snapshots into Common.
         */
        @SerializedName("Data")
        val data = Data(uid, token, posterId)
    }

    // ライフログブロック設定
    class UserPosterBlockAdd(uid: String, token: String, posterId: Long): Request() {
        class Data (
            val uid: String,
            val token: String,
            val poster_id: Long
        )

        /**
         * As with the mute list, the caller's uid and token are sent in Data in addition to those
         * in Common.
         */
        @SerializedName("Data")
        val data = Data(uid, token, posterId)
    }

    // ライフログブロックリスト
    class UserPosterBlockList(uid: String, token: String): Request() {
        class Data (
            val uid: String,
            val token: String
        )

        @SerializedName("Data")
        val data = Data(uid, token)
    }

    // ライフログブロック解除
    class UserPosterBlockDelete(uid: String, token: String, posterId: Long): Request() {
        class Data (
            val uid: String,
            val token: String,
            val poster_id: Long
        )

        @SerializedName("Data")
        val data = Data(uid, token, posterId)
    }

    // ライフログ通知選択肢
    class UserPosterNoticeSelectOption(uid: String, token: String): Request() {
        class Data (
            val uid: String,
            val token: String
        )

        @SerializedName("Data")
        val data = Data(uid, token)
    }

    // ライフログ通知選択肢通知
    class UserPosterNoticeAdd(uid: String, token: String, posterId: Long, itemId: Long?, mainText: String, subText: String): Request() {
        class Data (
            val uid: String,
            val token: String,
            val poster_id: Long,
            val item_id: Long?,
            val main_text: String,
            val sub_text: String?
        )

        /**
         * subText is non-null in the constructor even though Data accepts null; only itemId can be
         * null.
         */
        @SerializedName("Data")
        val data = Data(uid, token, posterId, itemId, mainText, subText)
    }

}
