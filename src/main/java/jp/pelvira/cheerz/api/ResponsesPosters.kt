/*
 * Turns JSON responses about posters into the app's model objects. Each nested response class
 * pairs a Gson-backed fromJson factory with a result field read from the "Result" key and a
 * conversion method. The conversion method walks the nullable result tree, skips entries that lack
 * a required id, rank or url, and puts empty strings in place of missing text. Callers parse first
 * and convert second; conversion reads only the parsed result and builds new model objects.
 * Integer flags from the server become booleans by comparing them with zero, and most times are
 * multiplied by 1000 before they reach the models.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.models.BlockPoster
import jp.pelvira.cheerz.models.Favorite
import jp.pelvira.cheerz.models.RankingSummary
import jp.pelvira.cheerz.models.ResultSummary
import jp.pelvira.cheerz.models.SearchInfo
import jp.pelvira.cheerz.models.ThanksMessage
import java.util.Calendar

/**
 * Only a namespace: it holds no state, and each response type below is parsed and converted on its
 * own.
 */
class ResponsesPosters {
    /**
     * Full poster profile; toPoster flattens the nested result into one Poster with its links,
     * groups, videos, labels, subscription and fan rankings.
     */
    class PostersDetail: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersDetail {
                // Gson fills fields by reflection and matches field names to JSON keys, so a key
                // missing from the JSON keeps the field's Kotlin default. An explicit JSON null
                // can still reach a field declared non-null, because Gson ignores Kotlin
                // nullability.
                return Gson().fromJson(json, PostersDetail::class.java)
            }
        }

        /**
         * Stays null when the JSON has no "Result" object; the private setter leaves Gson as the
         * only writer.
         */
        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * posterId is used only in the fallback when result is null; otherwise the id comes from
         * the response itself.
         */
        fun toPoster(posterId: Long): Poster {
            val res = result ?: return Poster.minimal(posterId, "", "")

            // A null favorite counts as favorited, so favorite 0 gives false while null or 2 give
            // true. The count-style flags ranking_participant, news_exists and video_exists become
            // true only when greater than zero.
            val poster = Poster.createFromDetail(res.poster_id,
                    res.name ?: "", res.name_ruby ?: "", birthDay(), res.blood_type ?: "",
                    res.birthplace ?: "",
                    res.image_url ?: "", res.s_image_url ?: "",
                    res.cover_image_url ?: "", res.introduction, res.posted_count, res.cheer_count,
                    res.my_cheer_count, res.pending_count, res.monthly_ranking, res.daily_ranking,
                    res.favorite == null || res.favorite != 0,
                    res.content_category, res.regular_content_category, res.contents ?: "",
                    res.ranking_participant > 0, res.news_exists > 0, res.video_exists > 0, false,
                    true, run {
                (res.profile_voice)?.let { return@run Poster.ProfileVoice(it.duration *1000, it.voice_url) }
                // This branch runs only when profile_voice is absent; when it is present, duration
                // is scaled by 1000, so 15 becomes 15000.
                return@run Poster.ProfileVoice.createEmpty()
            },
            run subscription@ {
                // The subscription is empty either when the object is missing or when
                // subscription_enable is 0 or negative, even if subscription data was sent.
                val subscription = res.subscription ?: return@subscription Poster.Subscription.createEmpty()
                if (res.subscription_enable <= 0) return@subscription Poster.Subscription.createEmpty()

                return@subscription Poster.Subscription(subscription.supporter_name, subscription.description, subscription.support_url,
                        res.subscription_support > 0, res.subscription_support_price, subscription.community_thread_enable > 0,
                        subscription.top_supporters?.map {
                            // Top supporters are mapped first and then those with blank names are
                            // dropped; a missing list becomes an empty mutable list.
                            Poster.SubscriptionSupporter(it.name, it.image_url, it.supporter_seq) }?.filter { !it.name.isBlank() }?.toMutableList() ?: ArrayList()
                )
            })

            // Links with no sort value go last through Int.MAX_VALUE, so sorts 2, null, 1 come out
            // as 1, 2, null. sortedBy is stable, so ties keep server order. A link without a url
            // is skipped.
            res.link?.sortedBy { it.sort ?: Int.MAX_VALUE }?.forEach {
                it.url?.let{ url -> poster.addLink(it.title ?: "", url) }
            }

            // Groups without a group_id are skipped; a missing name becomes an empty string.
            res.group?.forEach {
                it.group_id?.let { id -> poster.addGroup(id, it.name ?: "") }
            }

            // Videos keep server order here and pass their own sort value on; entries without a
            // url are dropped.
            res.youtube?.forEach {
                it.url?.let{ url -> poster.addYouTube(url, it.title ?: "", it.thumbnail_url ?: "", it.sec, it.sort) }
            }

            // Labels without an id are skipped. Only end_time is passed, scaled by 1000, so the
            // label's start_time and image_url are not used.
            res.poster_label?.forEach {
                it.poster_label_id?.let { id ->
                    poster.addLabel(id, it.type, it.name ?: "", it.event_url ?: "",
                            it.end_time *1000)
                }
            }

            // Each ranking section is filled only when its list is present in the response.
            res.supporter_ranking?.let { ranking ->
                ranking.daily?.let {
                    // requestDaily runs before the loop, and daily is then read with a safe call,
                    // so image urls are added only if daily is non-null at that point.
                    poster.fanRanking.requestDaily()
                    it.forEach { poster.fanRanking.daily?.addImageUrl(it.s_image_url ?: "") }
                }

                ranking.monthly?.let {
                    // Same pattern as the daily list, applied to the monthly ranking.
                    poster.fanRanking.requestMonthly()
                    it.forEach { poster.fanRanking.monthly?.addImageUrl(it.s_image_url ?: "") }
                }

                ranking.label?.forEach {
                    it.poster_label_id?.let { id ->
                        val r = poster.fanRanking.addLabel(id, it.name ?: "")
                        it.supporters?.forEach { r.addImageUrl(it.s_image_url ?: "") }
                    }
                }

                ranking.content_category?.forEach {
                    it.category_id?.let { id ->
                        val r = poster.fanRanking.addCategory(id, it.name ?: "",
                                it.start_time *1000, it.end_time *1000)
                        it.supporters?.forEach { r.addImageUrl(it.s_image_url ?: "") }
                    }
                }
            }

            return poster
        }

        /**
         * Returns 0 when result is null or when month or day is missing, zero or negative. For
         * example, month 0 with year 1990 gives 0, whatever the year.
         */
        private fun birthDay(): Long {
            result?.let {
                val y = it.birth_year ?: 0
                val m = it.birth_month ?: 0
                val d = it.birth_day ?: 0
                if (m <= 0 || d <= 0) return 0
                // 生年が不明な場合は 1972 年で代用
                return CalendarUtil.sharedInstance().getCalendar(
                        if (y != 0) y else 1972, m, d, false).timeInMillis
            }
            return 0
        }

        /**
         * Field names match the JSON keys exactly, with no SerializedName, so renaming a field
         * silently stops it from being filled.
         */
        class Result {
            val poster_id: Long = 0
            val name: String? = null
            val name_ruby: String? = null
            val birth_year: Int? = null
            val birth_month: Int? = null
            val birth_day: Int? = null
            val blood_type: String? = null
            val birthplace: String? = null
            val image_url: String? = null
            val s_image_url: String? = null
            val cover_image_url: String? = null
            val introduction: String = ""
            val profile_comment: String = ""
            val posted_count: Int = 0
            val cheer_count: Int = 0
            val my_cheer_count: Int = 0
            val pending_count: Int = 0
            val monthly_ranking: Int = 0
            val daily_ranking: Int = 0
            /**
             * The default 0 applies only when the key is absent, and toPoster reads 0 as not
             * favorited. An explicit JSON null leaves the field null, which toPoster reads as
             * favorited.
             */
            val favorite: Int? = 0
            val content_category: Long = 0
            val regular_content_category: Long = 0
            val contents: String? = null
            val ranking_participant: Int = 0
            val news_exists: Int = 0
            val video_exists: Int = 0
            val profile_voice: ProfileVoice? = null
            val subscription: Subscription? = null
            var subscription_enable: Int = 0
            var subscription_support: Int = 0
            val subscription_support_price: Int = 0
            val link: List<Link>? = null
            val group: List<Group>? = null
            val youtube: List<YouTube>? = null
            val poster_label: List<PosterLabel>? = null
            val supporter_ranking: SupporterRanking? = null
            val stream: Stream? = null
        }

        /**
         * duration is multiplied by 1000 in toPoster.
         */
        class ProfileVoice {
            val duration: Int = 0
            val voice_url: String = ""
        }

        class Subscription {
            val supporter_name: String = ""
            val description: String = ""
            val support_url: String = ""
            val community_thread_enable: Int = 0
            val top_supporters: List<TopSupporter>? = null
        }

        /**
         * An entry whose name is blank is filtered out in toPoster.
         */
        class TopSupporter {
            val supporter_seq: Int = 0
            val name: String = ""
            val image_url: String = ""
        }

        /**
         * A null sort places the link after every sorted link.
         */
        class Link {
            val title: String? = null
            val url: String? = null
            val sort: Int? = null
        }

        class Group {
            val group_id: Long? = null
            val name: String? = null
            val name_ruby: String? = null
        }

        class YouTube {
            val url: String? = null
            val title: String? = null
            val thumbnail_url: String? = null
            val sec: Int = 0
            val sort: Int = 0
        }

        class PosterLabel {
            val poster_label_id: Long? = null
            /**
             * Stays -1 when the JSON omits type, and that value is passed to addLabel as is.
             */
            val type: Int = -1
            val name: String? = null
            val image_url: String? = null
            val event_url: String? = null
            val start_time: Long = 0
            val end_time: Long = 0
        }

        /**
         * Any of the four lists may be absent, and toPoster then skips that ranking section
         * entirely.
         */
        class SupporterRanking {
            val daily: List<ImageUrls>? = null
            val monthly: List<ImageUrls>? = null
            val label: List<SupporterRankingLabel>? = null
            val content_category: List<SupporterRankingContentCategory>? = null
        }

        class SupporterRankingLabel {
            val poster_label_id: Long? = null
            val name: String? = null
            val supporters: List<ImageUrls>? = null
        }
        class SupporterRankingContentCategory {
            val category_id: Long? = null
            val name: String? = null
            val start_time: Long = 0
            val end_time: Long = 0
            val supporters: List<ImageUrls>? = null
        }
        /**
         * toPoster reads only s_image_url from these entries.
         */
        class ImageUrls {
            val image_url: String? = null
            val s_image_url: String? = null
        }

        class Stream {
            val item_id: Long = 0
            val status: Int = 0
            val start_time: Long = 0
            val duration: Long = 0
        }
    }

    /**
     * Poster ranking list with a title; each ranked poster carries its own top supporters.
     */
    class PostersRanking: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersRanking {
                return Gson().fromJson(json, PostersRanking::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * The title falls back to an empty string. A poster is added only when both poster_id and
         * rank are present. Here a missing or null favorite counts as not favorited, which is the
         * opposite of toPoster's null rule.
         */
        fun getPosters(): Poster.ListWithTitle {
            val labelText = result?.label?.title ?: ""
            val newList = Poster.ListWithTitle(labelText)
            result?.list?.forEach {
                if (it.poster_id != null && it.rank != null) {
                    val poster = Poster.createForRanking(it.poster_id, it.image_url, it.s_image_url,
                            it.posted_count, it.cheer_count, it.rank, it.name, it.color, (it.favorite ?: 0) != 0)
                    it.supporters?.forEach {
                        // Every supporter here gets the Heart icon and 0 as the last argument,
                        // whatever the response holds.
                        poster.addSupporter(it.uid, Supporter.IconType.Heart, it.rank, it.name, it.count, it.level,
                                it.image_url, it.s_image_url, 0)
                    }
                    newList.posters.add(poster)
                }
            }
            return newList
        }

        class Result {
            val label: InnerLabel? = null
            val list: List<InnerPoster>? = null
        }
        class InnerLabel {
            val title: String? = null
        }
        class InnerPoster {
            val poster_id: Long? = null
            val name: String = ""
            val image_url: String = ""
            val s_image_url: String = ""
            val posted_count: Int = 0
            val cheer_count: Int = 0
            val color: String = ""
            val rank: Int? = null
            val supporters: List<SupporterItem>? = null
            val favorite: Int? = null
        }
        class SupporterItem {
            val uid: String = ""
            val rank: Int = 0
            val name: String = ""
            val count: Int = 0
            val level: Int = 0
            val image_url: String = ""
            val s_image_url: String = ""
        }
    }

    /**
     * Supporter ranking for one poster; a single icon_type at the result level applies to every
     * listed supporter.
     */
    class PostersSupporterRanking: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersSupporterRanking {
                return Gson().fromJson(json, PostersSupporterRanking::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * result is copied into the local res so the lambda can use res.icon_type without a safe
         * call. The lambda runs only when res is non-null, and a local val allows the smart cast,
         * which the mutable property would not.
         */
        fun getSupporters(): List<Supporter> {
            val newList = ArrayList<Supporter>()
            val res = result
            res?.list?.forEach {
                // Entries without a rank are skipped; the others keep server order.
                if (null != it.rank) {
                    newList.add(Supporter(it.uid, Supporter.iconTypeOf(res.icon_type), it.rank, it.name, it.count,
                            it.level, it.image_url, it.s_image_url, it.supporter_seq))
                }
            }
            return newList
        }

        class Result {
            val icon_type: Int = 0
            val list: List<SupporterItem>? = null
        }
        class SupporterItem {
            val uid: String = ""
            val rank: Int? = null
            val name: String = ""
            val count: Int = 0
            val level: Int = 0
            val supporter_seq: Long = 0
            val image_url: String = ""
            val s_image_url: String = ""
        }
    }

    /**
     * A list of past ranking events, each turned into a Supporter.Event holding its ranked
     * supporters.
     */
    class PostersSupporterRankingList: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersSupporterRankingList {
                return Gson().fromJson(json, PostersSupporterRankingList::class.java)
            }
        }
        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Events whose type string is not recognized return null from getEvent and are left out.
         */
        fun getEvents(): List<Supporter.Event> {
            val newList = ArrayList<Supporter.Event>()

            result?.list?.forEach {
                it.getEvent()?.let { event -> newList.add(event) }
            }

            return newList
        }

        class Result {
            val list: List<Event>? = null
        }
        /**
         * date is read for daily and weekly events, while year and month are read for monthly
         * events.
         */
        class Event {
            val icon_type: Int = 0
            val type: String = ""
            val name: String = ""
            val date: String = ""
            val year: String = ""
            val month: String = ""
            val ranking: List<Ranking>? = null
            val poster_id: Long = 0

            /**
             * Starts from the current time and overwrites only year, month and day, so the time of
             * day stays as it was. Calendar months start at 0, so a month part of 3 becomes index
             * 2. If parsing fails, for example with fewer than three parts or a non-numeric part,
             * the exception is swallowed and the current date is returned. Other event types also
             * get the current date.
             */
            private fun eventDate(eventType: Supporter.Event.Type): Calendar {
                val calendar = Calendar.getInstance()

                try {
                    when (eventType) {
                        Supporter.Event.Type.Weekly, Supporter.Event.Type.Daily -> {
                            val dateComps = date.split("-")
                            calendar.set(dateComps[0].toInt(), dateComps[1].toInt() - 1, dateComps[2].toInt())
                        }
                        Supporter.Event.Type.Monthly -> {
                            // Monthly events are pinned to day 1 of their month.
                            calendar.set(year.toInt(), month.toInt() - 1, 1)
                        }
                        else -> {}
                    }
                } catch (e: Exception) {}
                return calendar
            }

            /**
             * Returns null only when typeOf does not recognize type. Every ranking entry uses the
             * event's own icon_type.
             */
            fun getEvent(): Supporter.Event? {
                val eventType = Supporter.Event.typeOf(type) ?: return null
                val eventName = name
                val posterId = poster_id
                val eventDate = eventDate(eventType)
                val supporters = ArrayList<Supporter>().apply {
                    ranking?.forEach{ add(it.supporter(icon_type)) }
                }

                return Supporter.Event.createEvent(eventType,
                        eventName, posterId, eventDate, supporters)
            }
        }
        /**
         * One ranked supporter inside an event; supporter() converts it with the icon type taken
         * from the enclosing event.
         */
        class Ranking {
            val uid: String = ""
            val rank: Int = 0
            val name: String = ""
            val count: Int = 0
            val level: Int = 0
            val supporter_seq: Long = 0
            val image_url: String = ""
            val s_image_url: String = ""

            fun supporter(icon: Int): Supporter {
                return Supporter(uid, Supporter.iconTypeOf(icon),
                        rank, name, count, level, image_url, s_image_url, supporter_seq)
            }
        }
    }

    /**
     * Ranking overview made of label rankings, optional daily and monthly rankings, and banners.
     */
    class PostersRankingSummary: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersRankingSummary {
                return Gson().fromJson(json, PostersRankingSummary::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Summaries are added in a fixed order: recently closed labels, open labels, daily,
         * monthly, then closed labels. Daily and monthly are added only when dailyMonthly is true
         * and their list is present. Labels are filtered for a non-null id first because
         * buildSummary asserts it.
         */
        fun toSummaries(dailyMonthly: Boolean): RankingSummary.Holder {
            val list = RankingSummary.Holder()

            result?.let {
                // Recently closed labels are built with promotion false and justEnded true, so
                // they are the only summaries flagged as just ended.
                it.recent_close_label?.filter{ it.poster_label_id != null }?.forEach { label ->
                    val s = buildSummary(label, false, true) {
                        addRanks(it, label.list)
                    }
                    list.addSummary(s)
                }

                it.open_label?.filter{ it.poster_label_id != null }?.forEach { label ->
                    val s = buildSummary(label, true, false) {
                        addRanks(it, label.list)
                    }
                    list.addSummary(s)
                }

                if (null != it.daily && dailyMonthly) {
                    val s = RankingSummary.createDaily {
                        // The ranks are read again from the response's daily list and added to the
                        // summary that createDaily supplies as it.
                        addRanks(it, this.result?.daily)
                    }
                    list.addSummary(s)
                }

                if (null != it.monthly && dailyMonthly) {
                    val s = RankingSummary.createMonthly {
                        addRanks(it, this.result?.monthly)
                    }
                    list.addSummary(s)
                }

                it.close_label?.filter{ it.poster_label_id != null }?.forEach { label ->
                    val s = buildSummary(label, false, false) {
                        addRanks(it, label.list)
                    }
                    list.addSummary(s)
                }

                // Banners without an id are skipped. timestamp is an Int and is widened before
                // scaling: any value above 2147483 would overflow Int when multiplied by 1000.
                it.banner_list?.forEach {
                    if (null != it.poster_label_id) {
                        list.addBanner(RankingSummary.Banner(it.poster_label_id, it.label_name ?: "",
                                it.event_url ?: "", it.start_time *1000,
                                it.end_time *1000, it.timestamp.toLong() *1000, it.image_url ?: ""))
                    }
                }
            }
            return list
        }

        /**
         * A null finished counts as finished, and justEnded holds only when promotion is false.
         * The extra period is added only when the flag and both times are positive. The run
         * callback fires last, after these steps, and adds the ranks.
         */
        private fun buildSummary(
                label: InnerLabel, promotion: Boolean, justEnded: Boolean,
                run: (RankingSummary) -> Unit): RankingSummary {
            // The non-null assertion throws if a label without an id gets here; every caller
            // filters those out first.
            val summary = RankingSummary(label.poster_label_id!!, label.label_name ?: "",
                    label.event_url ?: "", label.timestamp *1000,
                    label.start_time *1000,
                    label.end_time *1000, promotion, label.finished == null || label.finished > 0,
                    !promotion && justEnded)
            if (label.is_extra_inning > 0 && label.extra_inning_start_time > 0 && label.extra_inning_end_time > 0) {
                summary.addExtra(label.extra_inning_start_time *1000, label.extra_inning_end_time *1000)
            }
            run(summary)
            return summary
        }

        /**
         * Entries without a rank are skipped, and a missing image becomes an empty string.
         */
        internal fun addRanks(summary: RankingSummary, ranks: List<InnerRank>?) {
            ranks?.forEach { it.rank?.let { rank -> summary.addRank(rank, it.image_url ?: "") } }
        }

        /**
         * Each list may be missing, and toSummaries then adds nothing for that section.
         */
        class Result {
            val recent_close_label: List<InnerLabel>? = null
            val open_label: List<InnerLabel>? = null
            val close_label: List<InnerLabel>? = null
            val daily: List<InnerRank>? = null
            val monthly: List<InnerRank>? = null
            val banner_list: List<InnerBanner>? = null
        }
        class InnerLabel {
            val poster_label_id: Long? = null
            val label_name: String? = null
            val event_url: String? = null
            val timestamp: Long = 0
            val start_time: Long = 0
            val end_time: Long = 0
            var is_extra_inning: Int = 0
            var extra_inning_start_time: Long = 0
            var extra_inning_end_time: Long = 0
            val finished: Int? = null
            val list: List<InnerRank>? = null
        }
        class InnerRank {
            val image_url: String? = null
            val rank: Int? = null

        }
        /**
         * Unlike InnerLabel, timestamp is an Int here, which is why toSummaries widens it before
         * scaling.
         */
        class InnerBanner {
            val poster_label_id: Long? = null
            val label_name: String? = null
            val event_url: String? = null
            val image_url: String? = null
            val start_time: Long = 0
            val end_time: Long = 0
            val timestamp: Int = 0
        }
    }

    /**
     * Search results covering posters, groups and item labels.
     */
    class PostersSearchList: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersSearchList {
                return Gson().fromJson(json, PostersSearchList::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Each category is added only for entries with a non-null id, and missing text fields
         * become empty strings.
         */
        fun toInfo(): SearchInfo {
            val info = SearchInfo()

            result?.let {
                it.poster?.forEach {
                    if (null != it.poster_id) {
                        info.addPoster(it.poster_id, it.name ?: "", it.name_ruby ?: "",
                                it.image_url ?: "", it.contents ?: "", it.search_word ?: "")
                    }
                }

                it.group?.forEach {
                    if (null != it.group_id) {
                        info.addGroup(it.group_id, it.name ?: "", it.name_ruby ?: "",
                                it.image_url ?: "", it.search_word ?: "")
                    }
                }

                it.item_label?.forEach {
                    if (null != it.item_label_id) {
                        info.addLabel(it.item_label_id, it.name ?: "")
                    }
                }
            }

            return info
        }

        /**
         * Inside this response, Poster means the nested class below and not the imported model
         * class.
         */
        class Result {
            val poster: List<Poster>? = null
            val group: List<Group>? = null
            val item_label: List<Label>? = null
        }
        class Poster {
            val poster_id: Long? = null
            val name: String? = null
            val name_ruby: String? = null
            val image_url: String? = null
            val contents: String? = null
            val search_word: String? = null
        }
        class Group {
            val group_id: Long? = null
            val name: String? = null
            val name_ruby: String? = null
            val image_url: String? = null
            val search_word: String? = null
        }
        class Label {
            val item_label_id: Long? = null
            val name: String? = null
        }
    }

    /**
     * A poster's record: a monthly cheer history plus counts of top rank finishes.
     */
    class PostersRecord: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersRecord {
                return Gson().fromJson(json, PostersRecord::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * A history entry is added only when year, month, rank and cheer_count are all present.
         * When record is absent, setDailyResults is not called at all.
         */
        fun toSummary(): ResultSummary {
            val summary = ResultSummary()

            result?.let {
                it.cheer_transition?.forEach {
                    if (null != it.year && null != it.month && null != it.rank && null != it.cheer_count) {
                        summary.addCount(it.year, it.month, it.rank, it.cheer_count)
                    }
                }

                it.record?.let {
                    summary.setDailyResults(it.daily_rank1, it.daily_rank2, it.daily_rank3,
                    it.monthly_rank_over3, it.monthly_rank_over10, it.monthly_rank_over50)
                }
            }

            return summary
        }

        class Result {
            val cheer_transition: List<CheerTransition>? = null
            val record: Record? = null
        }
        class CheerTransition {
            val year: Int? = null
            val month: Int? = null
            val rank: Int? = null
            val cheer_count: Int? = null
        }
        class Record {
            val daily_rank1: Int = 0
            val daily_rank2: Int = 0
            val daily_rank3: Int = 0
            val monthly_rank_over3: Int = 0
            val monthly_rank_over10: Int = 0
            val monthly_rank_over50: Int = 0
        }
    }

    /**
     * The user's favorited posters.
     */
    class PostersMyFavoriteList: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersMyFavoriteList {
                return Gson().fromJson(json, PostersMyFavoriteList::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {
            val list: List<InnerItem>? = null
        }
        class InnerItem {
            val poster_id: Long? = null
            val name: String? = null
            val name_ruby: String? = null
            val image_url: String? = null
        }

        /**
         * Entries without poster_id are dropped, and missing text becomes an empty string.
         */
        fun toFavorites(): List<Favorite> {
            var favorites = ArrayList<Favorite>()
            result?.list?.forEach {
                if (null != it.poster_id) {
                    favorites.add(Favorite(it.poster_id, it.name ?: "", it.name_ruby ?: "", it.image_url ?: ""))
                }
            }

            return favorites
        }
    }

    /**
     * Posters taking part in a content category, each with its ranked supporters.
     */
    class PostersContentCategoryParticipant: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersContentCategoryParticipant {
                return Gson().fromJson(json, PostersContentCategoryParticipant::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Supporters here have no uid, name or level in the response, so empty strings and 0 are
         * passed. image_url fills both image arguments.
         */
        fun toPosters(): List<Poster> {
            val posters = ArrayList<Poster>()
            result?.list?.forEach {
                if (it.poster_id != null) {
                    val poster = Poster.minimal(it.poster_id, it.name, it.cheer_count, it.image_url)
                    it.supporters?.forEach {
                        // Supporters without a rank are skipped.
                        if (it.rank != null) {
                            poster.addSupporter("", Supporter.IconType.Heart,
                                    it.rank, "", it.cheer_count, 0, it.image_url, it.image_url, 0)
                        }
                    }
                    posters.add(poster)
                }
            }

            return posters
        }

        class Result {
            val list: List<InnerItem>? = null
        }

        class InnerItem {
            val poster_id: Long? = null
            val name: String = ""
            val name_ruby: String = ""
            val cheer_count: Int = 0
            val image_url: String = ""
            val supporters: List<InnerSupporter>? = null
        }

        class InnerSupporter {
            val rank: Int? = null
            val    cheer_count: Int = 0
            val    image_url: String = ""
        }
    }

    /**
     * Response to a favorite action, which may carry a thanks message.
     */
    class PostersFavorite: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersFavorite {
                return Gson().fromJson(json, PostersFavorite::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {
            val thanks_message: Message? = null
        }

        class Message {
            val is_show: Int = 0
            val title: String = ""
            val exists_message: Int = 0
            val body: String = ""
            val image_url: String = ""

            /**
             * body is kept only when exists_message is positive; title and image_url pass through
             * either way.
             */
            fun getThanksMessage(): ThanksMessage {
                return if (exists_message > 0) {
                    ThanksMessage(is_show > 0, title, body, image_url)
                } else {
                    ThanksMessage(is_show > 0, title, "", image_url)
                }
            }
        }

        /**
         * With no result or no thanks_message, this returns a hidden message with empty texts.
         */
        fun getThanksMessage(): ThanksMessage {
            result?.let { res ->
                res.thanks_message?.let { msg ->
                    return msg.getThanksMessage()
                }
            }

            return ThanksMessage(false, "", "", "")
        }
    }

    /**
     * Thanks messages for cheer and favorite actions, each optional.
     */
    class PostersThanksMessage: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersThanksMessage {
                return Gson().fromJson(json, PostersThanksMessage::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {
            val cheer: Message? = null
            val favorite: Message? = null
        }

        class Message {
            val is_show: Int = 0
            val title: String = ""
            val exists_message: Int = 0
            val body: String = ""

            /**
             * Same rule as in PostersFavorite, except that this message has no image, so the image
             * is always an empty string.
             */
            fun getThanksMessage(): ThanksMessage {
                return if (exists_message > 0) {
                    ThanksMessage(is_show > 0, title, body, "")
                } else {
                    ThanksMessage(is_show > 0, title, "", "")
                }
            }
        }

        /**
         * A missing message falls back to ThanksMessage.createEmpty, so the pair always has two
         * entries.
         */
        fun getThanksMessages(): ThanksMessage.CheerAndFavorite {
            val cheerT = result?.cheer?.getThanksMessage() ?: ThanksMessage.createEmpty()
            val favoriteT = result?.favorite?.getThanksMessage() ?: ThanksMessage.createEmpty()

            return ThanksMessage.CheerAndFavorite(cheerT, favoriteT)
        }
    }

    /**
     * Posters the user has blocked.
     */
    class PostersBlockList: Responses.Response() {
        companion object {
            fun fromJson(json: String): PostersBlockList {
                return Gson().fromJson(json, PostersBlockList::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {
            val list: List<InnerItem>? = null
        }

        class InnerItem {
            val poster: InnerPoster? = null
        }

        class InnerPoster {
            val id: Long? = null
            val name: String? = null
            val s_image_url: String? = null
        }

        /**
         * Items without a poster object are skipped, and a missing id becomes 0 instead of
         * dropping the entry. The count is logged after building.
         */
        fun toBlocks(): List<BlockPoster> {
            return ArrayList<BlockPoster>().apply {
                result?.list?.forEach {
                    it.poster?.let { add(BlockPoster(
                            it.id ?: 0, it.name ?: "",  it.s_image_url ?: ""))
                    }
                }
            }.also {
                LogUtil.d("BLOCK-POSTERS", it.size)
            }
        }
    }

    /**
     * Option texts shown when reporting a poster.
     */
    class UserPosterNoticeSelectOption: Responses.Response() {
        companion object {
            fun fromJson(json: String): UserPosterNoticeSelectOption {
                return Gson().fromJson(json, UserPosterNoticeSelectOption::class.java)
            }
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {
            val list: List<InnerItem>? = null
        }

        class InnerItem {
            val main_text: String? = null
        }

        /**
         * A missing main_text becomes an empty string, so every list item produces one option and
         * positions stay aligned with the response. The count is logged.
         */
        fun toOptions(): List<String> {
            return ArrayList<String>().apply {
                result?.list?.forEach { add(it.main_text ?: "") }
            }.also {
                LogUtil.d("REPORT-OPTIONS", it.size)
            }
        }
    }
}
