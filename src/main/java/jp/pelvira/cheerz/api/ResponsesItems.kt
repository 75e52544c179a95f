/*
 * Maps Gson-parsed JSON replies about posted items into app model objects. Most response classes
 * read their payload from the "Result" key through a companion fromJson. A converter method such
 * as getItems, toPickups, toLiveStreaming or toSupporters then walks the nullable fields, skips
 * entries that lack required ids, substitutes empty strings or zeros, and multiplies server times
 * by 1000. ItemsFeedBase holds the shared feed schema: its getItems picks entries by type and
 * hands them to ListItem.toItem or toAd, which build Item objects and then attach groups, labels,
 * media, news and videos. ItemsCheer and ItemsStreamingInfo instead write into a passed User and
 * return that same instance.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.models.EcItem
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.LiveComment
import jp.pelvira.cheerz.lib.models.LiveStreaming
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.models.Pickup
import jp.pelvira.cheerz.models.RecoveryPoint
import jp.pelvira.cheerz.models.ThanksMessage
import jp.pelvira.cheerz.models.User

/**
 作品一覧系
 */
class ResponsesItems {
    /**
     * Cheer reply carrying the user's updated point state, recovery schedule, cheer count and
     * thanks message; update applies it to a User.
     */
    class ItemsCheer : Responses.Response() {
        /**
         * Private and filled only by Gson through the "Result" key; callers read it through
         * update, getMyCheerCount and getThanksMessage.
         */
        @SerializedName("Result")
        private var result: Result? = null

        /**
         * The nullable stats stay null when the reply omits them and are passed as they are to
         * user.state.update; the two counts default to 0 instead.
         */
        private class Result {
            val point: Int? = null
            val cheer: Int? = null
            val level: Int? = null
            val total_cheer: Int? = null
            val my_cheer_count = 0
            val item_cheer_count = 0
            val recovery_time: Int? = null // ユーザーの回復秒数
            val cheer_recovery_settings: List<RecoverySetting>? = null // 回復ポイントの設定
            val thanks_message: Message? = null
        }

        /**
         * One recovery window; update drops any entry that is missing one of the three values.
         */
        private class RecoverySetting {
            val start_at: Long? = null
            val end_at: Long? = null
            val point: Int? = null
        }

        /**
         * is_show and exists_message are int flags that getThanksMessage treats as true when
         * positive.
         */
        private class Message {
            val is_show = 0
            var exists_message = 0
            val title = ""
            val body = ""
            val image_url = ""
        }

        /**
         * Writes the reply into user and returns the same instance; with no Result the user is
         * left untouched. The recovery schedule is replaced only when the list is present, so a
         * missing list keeps the old schedule while an empty list replaces it with an empty
         * Holder.
         */
        fun update(user: User): User {
            result?.let {
                // run makes update resolve on user.state, so the five nullable values go to the
                // state object.
                user.state.run { update(it.point, it.cheer, it.level, it.total_cheer, it.recovery_time) }
                it.cheer_recovery_settings?.let {
                    // The Holder is filled completely inside apply before also hands it to
                    // replace, so user.recoveryPoints only ever receives a finished schedule.
                    RecoveryPoint.Holder()
                        .apply {
                            it.forEach { s ->
                                // 値が欠けている設定は無視する
                                if (s.start_at != null && s.end_at != null && s.point != null) {
                                    // Window bounds are scaled by 1000 but point is not; for
                                    // example, start_at 60 becomes 60000.
                                    addPoint(s.start_at * 1000L, s.end_at * 1000L, s.point)
                                }
                            }
                        }
                        .also { user.recoveryPoints.replace(it) }
                }
            }
            return user
        }

        /**
         * Falls back to 0 when the reply has no Result.
         */
        fun getMyCheerCount(): Int {
            return result?.my_cheer_count ?: 0
        }

        /**
         * Without a thanks_message block this returns createEmpty. Title and image are always
         * copied, but the body is kept only when exists_message is positive, so exists_message 0
         * gives an empty body while is_show still sets the first flag.
         */
        fun getThanksMessage(): ThanksMessage {
            result?.thanks_message?.let { msg ->
                return if (msg.exists_message > 0) {
                    ThanksMessage(
                        msg.is_show > 0, msg.title, msg.body,
                        msg.image_url
                    )
                } else {
                    ThanksMessage(msg.is_show > 0, msg.title, "", msg.image_url)
                }
            }
            return ThanksMessage.createEmpty()
        }

        companion object {
            /**
             * Gson builds the object through the no-argument constructor, so keys missing from the
             * JSON keep the property initializers, such as my_cheer_count 0.
             */
            fun fromJson(json: String): ItemsCheer {
                return Gson().fromJson(json, ItemsCheer::class.java)
            }
        }
    }

    /**
     * Shared schema for feed-style replies; subclasses declare their own "Result" field and call
     * getItems with it.
     */
    open class ItemsFeedBase : Responses.Response() {

        open class Result {
            val list: List<ListItem>? = null
        }


        /**
         * Builds Item objects in list order and drops entries without a type. Types 1, 3, 4 and 5
         * need both item and poster and go through toItem. Type 2 needs an ad with id and ad_type
         * and goes through toAd. Any other type is dropped. These checks are what make the !!
         * assertions in toItem and toAd hold.
         */
        protected fun getItems(result: Result?): List<Item> {
            val items = ArrayList<Item>()
            // Today is read once, so every poster in one reply is checked for a birthday against
            // the same date.
            val now = CalendarUtil.sharedInstance().getToday(false)
            result?.list?.filter { it.type != null }?.forEach { li ->
                when (li.type) {
                    1, 3, 4, 5 -> {
                        li.item?.let { li.poster?.let { items.add(li.toItem(now)) } }
                    }
                    2 -> {
                        li.ad?.let { if (it.id != null && it.ad_type != null) items.add(li.toAd()) }
                    }
                }
            }
            return items
        }

        /**
         * One raw feed entry; only the nested objects that match its type are expected to be
         * present.
         */
        class ListItem {
            val type: Int? = null
            val item: InnerItem? = null
            val ec_item: InnerEcItem? = null
            val poster: InnerPoster? = null
            val ad: InnerAd? = null
            val news: List<InnerNews>? = null
            private val videos: List<InnerVideo>? = null

            /**
             * Groups without group_id are skipped, and a missing name becomes an empty string.
             */
            private fun addPosterGroups(
                poster: jp.pelvira.cheerz.lib.models.Poster,
                groups: List<InnerGroup>?
            ) {
                groups?.forEach { g ->
                    g.group_id?.let { poster.addGroup(it, g.name ?: "") }
                }
            }

            /**
             * Labels without poster_label_id are skipped. end_time is scaled by 1000, so 90
             * becomes 90000, and a missing name or event_url becomes an empty string.
             */
            private fun addPosterLabels(
                poster: jp.pelvira.cheerz.lib.models.Poster,
                labels: List<PosterLabel>?
            ) {
                labels?.forEach { l ->
                    l.poster_label_id?.let {
                        poster.addLabel(it, l.type, l.name ?: "", l.event_url ?: "", l.end_time * 1000)
                    }
                }
            }

            /**
             * Storage rows without storage_id are ignored; missing urls and a missing comment
             * become empty strings.
             */
            private fun addImageContent(item: Item, storage: Storage) {
                storage.storage_id?.let {
                    item.addImageContent(it, storage.sort, storage.image_url ?: "",
                        storage.s_image_url ?: "", storage.width, storage.height,
                        storage.comment ?: "")
                }
            }

            /**
             * Passes hls_url and thumbnail_url as the media sources, with duration forwarded
             * unscaled.
             */
            private fun addVideoContent(item: Item, storage: Storage) {
                storage.storage_id?.let {
                    item.addVideoContent(it, storage.sort, storage.hls_url ?: "",
                        storage.thumbnail_url ?: "", storage.width, storage.height,
                        storage.duration, storage.comment ?: "")
                }
            }

            private fun addNews(item: Item, news: InnerNews) {
                news.news_id?.let { item.addNews(it, news.title ?: "") }
            }

            /**
             * A video is added only when both its id and its url are present.
             */
            private fun addVideo(item: Item, video: InnerVideo) {
                video.news_video_id?.let { id -> video.url?.let { item.addVideo(id, video.title ?: "", it) } }
            }

            /**
             * Precondition: ad is non-null with non-null id and ad_type, as getItems checks;
             * otherwise !! throws NullPointerException. The bare ad!! smart-casts ad for the rest
             * of the body.
             */
            fun toAd(): Item {
                ad!!

                return Item.createForAd(
                    ad.id!!,
                    adType(ad.ad_type!!),
                    ad.display_name ?: "",
                    ad.text ?: "",
                    ad.url ?: "",
                    ad.image_url ?: "",
                    ad.width,
                    ad.height,
                    ad.poster_id,
                    ad.group_id,
                    ad.poster_label_id
                )
            }

            /**
             * Maps the numeric ad_type to Item.AdType; for example, 3 gives Poster and 9 gives
             * Announce.
             */
            private fun adType(type: Int): Item.AdType {
                return when (type) {
                    2 -> Item.AdType.Ad
                    3 -> Item.AdType.Poster
                    4 -> Item.AdType.Group
                    5 -> Item.AdType.Event
                    else -> Item.AdType.Announce // 1 or unknown
                }
            }

            /**
             * Precondition: item and poster are non-null, as getItems ensures; the bare !! lines
             * smart-cast them for the rest of the body. now is the date used for the birthday
             * flag.
             */
            fun toItem(now: Calendar): Item {
                item!!
                poster!!

                // Posted, stream and voice times are multiplied by 1000, so posted_time 120
                // becomes 120000. Absent stream or voice blocks fall back to zeros, empty strings
                // and voice type 1. An EcItem is always built: with no ec_item, every field is
                // null except posted_time, which becomes 0.
                val feedItem = Item.createFromFeed(
                    item.item_id, type, item.mail_magazine_permission, item.mail_magazine_title,
                    poster.poster_id, poster.name, poster.favorite != 0, poster.s_image_url ?: "",
                    poster.content_category, poster.ranking_participant > 0, poster.isBirthday(now),
                    poster.ribbon,
                    item.image_url, item.s_image_url, item.blur_image_url, item.width, item.height,
                    item.comment ?: "", Item.statusOf(item.status), item.cheer_count, item.my_cheer_count,
                    item.share_url,
                    item.item_label?.item_label_id ?: 0L,
                    item.item_label?.name ?: "",
                    item.item_label?.poster_label_id ?: 0L,
                    item.posted_time * 1000,
                    0,
                    (item.stream?.start_time ?: 0L) * 1000L,
                    (item.stream?.end_time ?: 0L) * 1000L,
                    (item.stream?.duration ?: 0L) * 1000L,
                    item.stream?.viewer_count ?: 0,
                    item.stream?.collaboration ?: 0,
                    item.stream?.collaboration_status ?: 0,
                    item.stream?.guest_poster_name ?: "",
                    item.stream?.guest_poster_id ?: 0L,
                    item.voice?.id ?: 0L,
                    item.voice?.type ?: 1,
                    (item.voice?.duration ?: 0) * 1000,
                    item.voice?.cheer_limit ?: 0,
                    item.voice?.received_present ?: 0,
                    poster.top_supporter_image_url ?: "",
                    item.voice?.present?.getPresent(),
                    item.commented > 0,
                    item.community_thread?.id ?: 0L,
                    item.subscription > 0,
                    poster.poster_supported > 0,
                    poster.subscription?.supporter_name ?: "",
                    poster.subscription?.description ?: "",
                    poster.subscription?.support_url ?: "",

                    EcItem(
                        ec_item?.ecItemId,
                        ec_item?.name,
                        ec_item?.description,
                        ec_item?.comment,
                        ec_item?.notice,
                        ec_item?.category_id,
                        ec_item?.category_name,
                        ec_item?.status,
                        ec_item?.alert,
                        ec_item?.is_purchased,
                        (ec_item?.posted_time ?: 0L) * 1000,
                        ec_item?.main_image_url,
                        ec_item?.width,
                        ec_item?.height,
                        ec_item?.web_url
                    )
                )

                // Groups and labels are attached after creation, to the poster object held by the
                // new Item.
                addPosterGroups(feedItem.poster, this.poster?.group)
                addPosterLabels(feedItem.poster, this.poster?.poster_label)

                // Storages without file_type, or with a file_type other than 1 or 2, are skipped.
                item.storages?.filter { it.file_type != null }?.forEach { st ->
                    when (st.file_type) {
                        1 -> addImageContent(feedItem, st)
                        2 -> addVideoContent(feedItem, st)
                    }
                }
                // News and videos are appended in reply order, after the media contents.
                news?.forEach { addNews(feedItem, it) }
                videos?.forEach { addVideo(feedItem, it) }

                return feedItem
            }

            /**
             * Has the same preconditions as toItem but builds an EC entry carrying only poster
             * groups and labels; storages, news and videos are not added.
             */
            fun toEcItem(): Item {
                item!!
                poster!!

                val feedItem = Item.createEcFromFeed(
                    item.item_id, type, poster.poster_id, poster.name, poster.ranking_participant > 0,
                    poster.s_image_url ?: "",

                    EcItem(
                        ec_item?.ecItemId,
                        ec_item?.name,
                        ec_item?.description,
                        ec_item?.comment,
                        ec_item?.notice,
                        ec_item?.category_id,
                        ec_item?.category_name,
                        ec_item?.status,
                        ec_item?.alert,
                        ec_item?.is_purchased,
                        (ec_item?.posted_time ?: 0L) * 1000,
                        ec_item?.main_image_url,
                        ec_item?.width,
                        ec_item?.height,
                        ec_item?.web_url
                    )
                )

                addPosterGroups(feedItem.poster, this.poster?.group)
                addPosterLabels(feedItem.poster, this.poster?.poster_label)

                return feedItem
            }
        }

        /**
         * Defaults apply when keys are absent: width and height are 1, and status is the ordinal
         * of Nondisclosure, which Item.statusOf turns back into a status.
         */
        class InnerItem {
            val item_id = 0L
            val image_url = ""
            val s_image_url = ""
            val blur_image_url = ""
            val width = 1
            val height = 1
            val comment: String? = null
            val status = Item.Status.Nondisclosure.ordinal
            val cheer_count = 0
            val my_cheer_count = 0
            val share_url = ""
            val item_label: InnerItemLabel? = null
            val posted_time = 0L

            val mail_magazine_permission = 0
            val mail_magazine_title = ""

            val voice: Voice? = null
            val commented = 0
            val community_thread: InnerCommunityThread? = null
            var subscription: Int = 0

            val point: Int? = null
            val limited_number: Int? = null
            val end_time: Long? = null
            val latitude: Float? = null
            val longitude: Float? = null
            val storages: List<Storage>? = null

            val stream: Stream? = null
            val type = 0
        }

        class InnerItemLabel {
            val item_label_id = 0L
            val name = ""
            val poster_label_id = 0L
        }

        /**
         * birth_month, birth_day and custom_poster_group_id are private and reach callers only
         * through isBirthday and ribbon.
         */
        class InnerPoster {
            val poster_id = 0L
            val name = ""
            val poster_label: List<PosterLabel>? = null
            val s_image_url: String? = null
            val birth_year: Int? = null
            private val birth_month: Int? = null
            private val birth_day: Int? = null
            val content_category = 1L
            val cheer_count: Int? = null
            val favorite = 0
            val group: List<InnerGroup>? = null
            var subscription: InnerSubscription? = null
            val ranking_participant = 0
            val top_supporter_image_url: String? = null
            var poster_supported = 0

            private val custom_poster_group_id = 0
            val custom_poster_group_flg: Int? = null

            /**
             * Calendar.MONTH is zero-based, hence month + 1: on March 5 MONTH is 2, so birth_month
             * 3 with birth_day 5 matches. The elvis operator binds tighter than &&, so a missing
             * month or day makes the result false.
             */
            fun isBirthday(now: Calendar): Boolean {
                val month = now.get(Calendar.MONTH)
                val day = now.get(Calendar.DAY_OF_MONTH)
                return birth_month?.let { it == month + 1 } ?: false &&
                    birth_day?.let { it == day } ?: false
            }

            /**
             * Derived from custom_poster_group_id, which defaults to 0 and so gives None; any
             * value outside 1 to 11 also gives None.
             */
            val ribbon: Poster.Ribbon
                get() {
                    return when (custom_poster_group_id) {
                        0 -> Poster.Ribbon.None
                        1, 2, 3 -> Poster.Ribbon.Normal
                        4 -> Poster.Ribbon.ReEntry
                        5, 6 -> Poster.Ribbon.Normal
                        7 -> Poster.Ribbon.DcRiza
                        8 -> Poster.Ribbon.DcMona
                        9 -> Poster.Ribbon.DcDabi
                        10 -> Poster.Ribbon.Normal
                        11 -> Poster.Ribbon.ReEntry
                        else -> Poster.Ribbon.None
                    }
                }
        }

        /**
         * type defaults to -1 when absent; end_time is scaled in addPosterLabels.
         */
        class PosterLabel {
            val poster_label_id: Long? = null
            val type = -1
            val name: String? = null
            val event_url: String? = null
            val end_time = 0L
        }

        /**
         * width and height default to 1 and the three ids to 0 when the reply omits them; only id
         * and ad_type are checked by getItems.
         */
        class InnerAd {
            val id: Long? = null
            val ad_type: Int? = null
            val display_name: String? = null
            val text: String? = null
            val url: String? = null
            val image_url: String? = null
            val width = 1
            val height = 1
            val poster_id = 0L
            val group_id = 0L
            val poster_label_id = 0L
            val name: String? = null
            val ad_design = 0
        }

        class InnerNews {
            val news_id: Long? = null
            val title: String? = null
            val posted_time: Long? = null
        }

        class InnerVideo {
            val news_video_id: Long? = null
            val title: String? = null
            val url: String? = null
            val start_at: Long? = null
        }

        /**
         * sort and the size fields default to 0 and are forwarded unchanged to the Item content
         * calls.
         */
        class Storage {
            val storage_id: Long? = null
            val file_type: Int? = null // 1:画像, 2: 動画
            val image_url: String? = null
            val s_image_url: String? = null
            val hls_url: String? = null
            val play_url: String? = null
            val rtmp_url: String? = null
            val thumbnail_url: String? = null
            val width = 0
            val height = 0
            val duration = 0
            val comment: String? = null
            val sort = 0
            val status: Int? = null
        }

        /**
         * Every field has a default, so toItem can read a present block without null checks; its
         * times are scaled there.
         */
        class Stream {
            val start_time = 0L
            val end_time = 0L
            val duration = 0L
            val play_url: String? = null
            val viewer_count = 0
            val collaboration = 0
            val collaboration_status = 0
            val guest_poster_name = ""
            val guest_poster_id = 0L
        }

        /**
         * type defaults to 1, the same fallback toItem uses when the voice block is absent.
         */
        class Voice {
            val type = 1
            val id = 0L
            val duration = 0
            val cheer_limit = 0
            val received_present = 0
            val present: VoicePresent? = null
        }

        /**
         * start_date and end_date arrive as strings and are converted by timeOf when getPresent
         * builds the holder.
         */
        class VoicePresent {
            var id = 0L
            private val start_date = ""
            private val end_date = ""
            private val rank_num = 0
            val type: Int? = null

            val ranking: List<VoiceFanRanking>? = null

            /**
             * Expects three hyphen-separated numbers, year first, and passes them to
             * CalendarUtil.getCalendar as read; an empty string gives 0.
             */
            private fun timeOf(time: String): Long {
                return if (time.isEmpty()) {
                    0L
                } else {
                    time.split("-")
                        .let { s ->
                            val y = s[0].toInt()
                            val m = s[1].toInt()
                            val d = s[2].toInt()
                            CalendarUtil.sharedInstance().getCalendar(y, m, d, false).timeInMillis
                        }
                }
            }

            /**
             * An id of 0, the default when the reply has none, yields null, so no present ranking
             * is attached. The holder type is always Weekly, and a missing ranking list becomes an
             * empty one.
             */
            fun getPresent(): Poster.PresentRanking.Holder? {
                if (id == 0L) return null
                val t = Poster.PresentRanking.Holder.Type.Weekly
                val st = timeOf(start_date)
                val et = timeOf(end_date)
                return Poster.PresentRanking.Holder(id, t, st, et, rank_num,
                    ranking?.map { it.getPresentRanking() } ?: ArrayList())
            }
        }

        class VoiceFanRanking {
            val rank = 0 // ランキング順位
            val name = ""
            val count = 0 // 応援ポイント数
            val image_url: String? = null
            private val s_image_url: String? = null
            val user_id = 0L

            /**
             * Passes the small image url, which is empty when absent.
             */
            fun getPresentRanking(): Poster.PresentRanking {
                return Poster.PresentRanking(rank, name, count, s_image_url ?: "")
            }
        }

        class InnerCommunityThread {
            val id = 0L
        }

        class InnerSubscription {
            val supporter_name = ""
            val description = ""
            val support_url = ""
        }

        class InnerGroup {
            val group_id: Long? = null
            val name: String? = null
            val name_ruby: String? = null
        }

        /**
         * The nullable fields default to 0 rather than null, so an ec_item object missing those
         * keys still gives zeros to EcItem.
         */
        class InnerEcItem {
            val ecItemId: Long? = 0L
            val name = ""
            val description = ""
            val comment = ""
            val notice = ""
            val category_id: Int? = 0
            val category_name = ""
            val status: Int? = 0
            val alert = ""
            val is_purchased = 0
            val posted_time: Long? = 0L

            val main_image_url = ""
            val width: Int? = 0
            val height: Int? = 0

            val web_url = ""
        }
    }

    /**
     * Feed reply whose Result is parsed into the shared schema and converted by
     * ItemsFeedBase.getItems.
     */
    class ItemsFeed : ItemsFeedBase() {
        @SerializedName("Result")
        val result: Result? = null

        fun getItems(): List<Item> {
            return getItems(result)
        }

        companion object {
            fun fromJson(json: String): ItemsFeed {
                return Gson().fromJson(json, ItemsFeed::class.java)
            }
        }
    }

    /**
     * Uses the same schema and conversion as ItemsFeed but parses into its own class.
     */
    class ItemsStreamingList : ItemsFeedBase() {
        @SerializedName("Result")
        val result: Result? = null

        fun getItems(): List<Item> {
            return getItems(result)
        }

        companion object {
            fun fromJson(json: String): ItemsStreamingList {
                return Gson().fromJson(json, ItemsStreamingList::class.java)
            }
        }
    }

    class ItemsPickup : Responses.Response() {
        class Result {
            val list: List<PickupItem>? = null
        }

        /**
         * start_at and end_at default to 0 and are scaled in toPickups.
         */
        class PickupItem {
            val pickup_id: Long? = null
            val type: Int? = null
            val name: String? = null
            val image_url: String? = null
            val width = 1 // デフォルト1
            val height = 1
            val start_at = 0L
            val end_at = 0L
            val item_id: Long? = null
            val url: String? = null
            val poster_id: Long? = null
            val poster_label_id: Long? = null
            val item_label_id: Long? = null
            val category_id: Long? = null
            val group_id: Long? = null
            val poster_label_type: Int? = null   // 16の場合のタイプ

        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * Keeps reply order and drops entries that have no pickup_id or for which createPickup
         * returns null. Start and end are scaled by 1000, so 30 becomes 30000, and a missing name
         * or image url becomes an empty string.
         */
        fun toPickups(): List<Pickup> {
            val pickups = ArrayList<Pickup>()
            result?.list?.forEach { p ->
                p.pickup_id?.let { id ->
                    createPickup(p)?.let { pk ->
                        pk.setup(id, p.name ?: "", p.image_url ?: "",
                            p.width, p.height, p.start_at * 1000L, p.end_at * 1000L)
                        pickups.add(pk)
                    }
                }
            }
            return pickups
        }

        /**
         * Chooses the Pickup subtype from type. Types 4 to 7, 13 and 14 need no extra field. The
         * other listed types return null when their required id or url is missing, and unlisted
         * types such as 9 or 10 return null.
         */
        private fun createPickup(pickupItem: PickupItem): Pickup? {
            val type = pickupItem.type
            type ?: return null
            pickupItem.pickup_id ?: return null
            return when (type) {
                1 -> pickupItem.url?.let { Pickup.Link(it) }
                2 -> pickupItem.poster_id?.let { Pickup.Poster(it) }
                3 -> pickupItem.item_id?.let { Pickup.Item(it) }
                4 -> Pickup.Ranking(Term.RANKING_TODAY)
                5 -> Pickup.Ranking(Term.RANKING_YESTERDAY)
                6 -> Pickup.Ranking(Term.RANKING_THIS_MONTH)
                7 -> Pickup.Ranking(Term.RANKING_LAST_MONTH)
                8 -> pickupItem.poster_label_id?.let { Pickup.Ranking(it) }
                11 -> pickupItem.category_id?.let { Pickup.ContentCategory(it) }
                12 -> pickupItem.group_id?.let { Pickup.Group(it) }
                13 -> Pickup.Video()
                14 -> Pickup.News()
                15 -> pickupItem.item_label_id?.let { Pickup.Label(it) }
                16 -> { // イベント
                    // The inner type shadows the outer one and holds the EventSummary type. Only
                    // Ranking, Present and Audition produce an event, so a missing or unmapped
                    // poster_label_type drops the pickup.
                    pickupItem.poster_label_id?.let { id ->
                        val type =
                            pickupItem.poster_label_type?.let { EventSummary.Companion.typeOf(it) }
                        when (type) {
                            EventSummary.Type.Ranking,
                            EventSummary.Type.Present,
                            EventSummary.Type.Audition -> Pickup.Event(id, type)
                            else -> null
                        }
                    }
                }
                17 -> pickupItem.category_id?.let { Pickup.CategoryFeed(it) }
                18 -> pickupItem.group_id?.let { Pickup.Members(it) }
                else -> null
            }
        }

        companion object {
            fun fromJson(json: String): ItemsPickup {
                return Gson().fromJson(json, ItemsPickup::class.java)
            }
        }
    }

    class ItemsLabelName : Responses.Response() {
        class Result {
            val name: String? = null
        }

        @SerializedName("Result")
        val result: Result? = null

        fun getName(): String? {
            return result?.name
        }

        companion object {
            fun fromJson(json: String): ItemsLabelName {
                return Gson().fromJson(json, ItemsLabelName::class.java)
            }
        }
    }

    // コメント
    class ItemsAddComment : Responses.Response() {
        class Result {
            val comment_id = 0L
        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * Returns 0 when the reply has no Result.
         */
        fun getCommentId(): Long {
            return result?.comment_id ?: 0L
        }

        companion object {
            fun fromJson(json: String): ItemsAddComment {
                return Gson().fromJson(json, ItemsAddComment::class.java)
            }
        }
    }

    /**
     * Reply to starting a stream; toLiveStreaming turns it into a LiveStreaming with its initial
     * comments.
     */
    class ItemsStartStreaming : Responses.Response() {
        class InnerAgora {
            val app_id = ""
            val token = ""
        }

        class Result {
            var streaming_url = ""
            var streaming_key = ""
            var websocket_url = ""
            var streaming_token = ""
            var twitter_screen_name = ""
            val agora = InnerAgora()
            var my_cheer_count = 0
            var my_user_id = 0L
            var is_favorite = 0
            val comments: List<Comment>? = null
        }

        class Comment {
            val comment_id = 0L
            val item_id = 0L
            val type = 1
            val comment: String? = null
            val name: String? = null
            val user_id = 0L
            val cheer_count = 0
            val image_url: String? = null
            val s_image_url: String? = null
        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * A missing Result gives an empty url, zero counts, favorite false and empty Agora
         * credentials. Comments whose type LiveComment.typeOf does not recognize are skipped, and
         * the rest are added in reply order with the small image url.
         */
        fun toLiveStreaming(): LiveStreaming {
            val url = result?.websocket_url
            val count = result?.my_cheer_count ?: 0
            val userId = result?.my_user_id ?: 0
            val favorite = (result?.is_favorite ?: 0) != 0
            val twValue = result?.twitter_screen_name ?: ""
            // Plain let rather than ?.let, so the block still runs when result or agora is null
            // and fills in empty strings.
            val agora = result?.agora.let {
                LiveStreaming.AgoraInfo(it?.app_id ?: "", it?.token ?: "")
            }
            val live = LiveStreaming(
                url ?: "", count, userId, 0,
                favorite, twValue, agora
            )
            result?.comments?.forEach { comment ->
                LiveComment.typeOf(comment.type)
                    ?.let { live.addComment(
                        comment.comment_id,
                        comment.item_id,
                        it,
                        comment.comment ?: "",
                        comment.name ?: "",
                        comment.user_id,
                        comment.cheer_count,
                        comment.s_image_url ?: ""
                    ) }
            }
            return live
        }

        companion object {
            fun fromJson(json: String): ItemsStartStreaming {
                return Gson().fromJson(json, ItemsStartStreaming::class.java)
            }
        }
    }

    class ItemsStreamingInfo : Responses.Response() {
        class ItemInfo {
            val item_id = 0L
            val poster_name = ""
        }

        class Bonus {
            val point = 0
            val available = 0
        }

        class Result {
            val delivery_count = 0
            val delivery_item: ItemInfo? = null
            val bonus: Bonus? = null
        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * Updates user.streaming and returns the same user. A missing bonus leaves the bonus
         * untouched, and available is read as true when nonzero.
         */
        fun update(user: User): User {
            result?.let {
                user.streaming.update(it.delivery_count, it.delivery_item?.poster_name)
                it.bonus?.let { b ->
                    user.streaming.bonus.update(b.point, b.available != 0)
                }
            }
            return user
        }

        companion object {
            fun fromJson(json: String): ItemsStreamingInfo {
                return Gson().fromJson(json, ItemsStreamingInfo::class.java)
            }
        }
    }

    class ItemsSupporterRanking : Responses.Response() {
        class InnerItem {
            val rank = 0
            val uid = ""
            val name = ""
            val count = 0
            val level = 0
            val image_url = ""
            val s_image_url = ""
            val supporter_seq = 0L
        }

        class Result {
            val item_id = 0L
            val list: List<InnerItem>? = null
        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * Every supporter gets the Heart icon; a missing list yields a new empty list.
         */
        fun toSupporters(): List<Supporter> {
            result?.list?.let {
                return it.map { i ->
                    Supporter(
                        i.uid,
                        Supporter.IconType.Heart,
                        i.rank,
                        i.name,
                        i.count,
                        i.level,
                        i.image_url,
                        i.s_image_url,
                        i.supporter_seq
                    )
                }
            }
            return ArrayList()
        }

        companion object {
            fun fromJson(json: String): ItemsSupporterRanking {
                return Gson().fromJson(json, ItemsSupporterRanking::class.java)
            }
        }
    }

    class ItemsVoiceUrl : Responses.Response() {

        class Result {
            val voice_url: String? = null
            val s_voice_url: String? = null
        }

        @SerializedName("Result")
        val result: Result? = null

        /**
         * alarm true selects s_voice_url and false selects voice_url; either may be null.
         */
        fun voiceUrl(alarm: Boolean): String? {
            return when (alarm) {
                true -> result?.s_voice_url
                else -> result?.voice_url
            }
        }

        companion object {
            fun fromJson(json: String): ItemsVoiceUrl {
                return Gson().fromJson(json, ItemsVoiceUrl::class.java)
            }
        }
    }
}
