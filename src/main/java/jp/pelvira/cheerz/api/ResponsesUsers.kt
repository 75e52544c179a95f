/*
 * Parses JSON replies from user-related API calls with Gson and turns them into changes on a User
 * or into app models. Each response class extends Responses.Response, binds its Result field to
 * the "Result" key, and offers a companion fromJson that builds an instance from a raw string.
 * Callers then run update(user), toInfo(), getMap() or a similar converter on that instance. Most
 * update methods write into the User's profile, state, points and other parts in place and return
 * the same User. Inner classes mirror the server's snake_case keys, null checks skip absent
 * sections, and server times are multiplied by 1000 as they are copied out.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.regex.Pattern
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.State
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Prize
import jp.pelvira.cheerz.models.CheerSummary
import jp.pelvira.cheerz.models.Information
import jp.pelvira.cheerz.models.LevelTable
import jp.pelvira.cheerz.models.Points
import jp.pelvira.cheerz.models.Record
import jp.pelvira.cheerz.models.RecoveryPoint
import jp.pelvira.cheerz.models.StatInfo
import jp.pelvira.cheerz.models.Subscription
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.VideoReward

/**
 * Holds no state of its own; each response type is a nested class that is parsed on its own.
 */
class ResponsesUsers {

    /**
     * Reply carrying the user's token, basic profile and counters; update copies these onto an
     * existing User.
     */
    class UsersStatus: Responses.Response() {
        /**
         * Stays null when the reply has no "Result" object, and then update changes nothing.
         */
        @SerializedName("Result") private var result: Result? = null

        /**
         * A missing flag and a flag of 0 both mean no NG word; any other number, e.g. 1 or -1,
         * means one is present.
         */
        private fun hasNgWord(): Boolean {
            return result?.ng_word_flg != null && (result?.ng_word_flg != 0)
        }

        /**
         * Writes into the User passed in and returns that same instance. Token, profile and state
         * are passed from Result as they are, nulls included, so how nulls are handled depends on
         * those update calls. Points are touched only when point_list is present.
         */
        fun update(user: User): User {
            result?.also { res ->
                user.token = res.token
                user.profile.update(
                        id = res.uid,
                        name = res.name,
                        image = res.image_url,
                        thumb = res.s_image_url,
                        hasNgWord = hasNgWord())
                // NG-word status reaches the profile only through hasNgWord, never as the raw
                // flag.
                user.state.update(
                        point = res.point,
                        cheer = res.cheer,
                        level = res.level,
                        totalCheer = res.total_cheer,
                        recoveryTime = res.recovery_time)
                // Arguments go in the order free, app, web, which differs from the field order of
                // the JSON class.
                res.point_list?.also { p -> user.points.update(p.free_point, p.app_point, p.web_point) }
            }
            return user
        }

        /**
         * Field names must match the JSON keys exactly, because no SerializedName is given here.
         */
        private class Result {
            var point: Int? = null
            var cheer: Int? = null
            var level: Int? = null
            var total_cheer: Int? = null
            var recovery_time: Int? = null
            var token: String? = null
            var uid: String? = null
            var name: String? = null
            var image_url: String? = null
            var s_image_url: String? = null
            var point_list: Points? = null
            var ng_word_flg: Int? = null
        }

        private class Points {
            var app_point: Int? = null
            var web_point: Int? = null
            var free_point: Int? = null
        }

        companion object {
            /**
             * Creates a new Gson on each call; malformed JSON makes Gson throw.
             */
            fun fromJson(json: String): UsersStatus {
                return Gson().fromJson(json, UsersStatus::class.java)
            }
        }
    }

    /**
     * Reply to the pre-login call, whose only payload is the point_reset flag.
     */
    class UsersPreLogin: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        class Result {
            var point_reset: Int? = null
        }

        /**
         * True only when point_reset is present and not 0, so a missing Result or field reads as
         * no reset.
         */
        fun isPointReset(): Boolean {
            return result?.point_reset != null && (result?.point_reset != 0)
        }

        companion object {
            fun fromJson(json: String): UsersPreLogin {
                return Gson().fromJson(json, UsersPreLogin::class.java)
            }
        }
    }

    /**
     * Reply with the full profile; update copies profile, state, the latest cheered item and point
     * balances onto a User.
     */
    class UsersMyProfile: Responses.Response() {
        @SerializedName("Result") private var result: Result? = null

        /**
         * Does nothing unless both Result and detail are present. Compared with UsersStatus it
         * also sets code, email, email verification and notification, but not the token or the
         * NG-word flag.
         */
        fun update(user: User): User {
            result?.detail?.also { detail ->
                user.profile.update(
                        id = detail.uid,
                        code = detail.unique_code,
                        name = detail.name,
                        email = detail.email,
                        image = detail.image_url,
                        thumb = detail.s_image_url,
                        emailVerification = detail.email_verification)
                user.state.update(
                        point = detail.point,
                        cheer = detail.cheer,
                        level = detail.level,
                        totalCheer = detail.total_cheer,
                        recoveryTime = detail.recovery_time,
                        notification = detail.notification)
                // The latest item is applied only when it has an item_id. posted_time defaults to
                // 0, so a missing time gives postedAt 0, and 1600000000 gives 1600000000000.
                detail.latest_item?.also { latest ->
                    latest.item_id?.also { itemId ->
                        user.latestCheered.update(
                                itemId = itemId,
                                postedAt = latest.posted_time * 1000,
                                imageUrl = latest.image_url)
                    }
                }
                detail.point_list?.also { p -> user.points.update(p.free_point, p.app_point, p.web_point) }
            }
            return user
        }

        class Result {
            var detail: Detail? = null
        }

        class Detail {
            var uid: String? = null
            var unique_code: String? = null
            var name: String? = null
            var email: String? = null
            var image_url: String? = null
            var s_image_url: String? = null
            var level: Int? = null
            var point: Int? = null
            var cheer: Int? = null
            var total_cheer: Int? = null
            var recovery_time: Int? = null
            var notification: Int? = null
            var email_verification: Int? = null
            var point_list: Points? = null
            var latest_item: CheeredItem? = null
        }

        class CheeredItem {
            var item_id: Long? = null
            /**
             * Non-null with a default of 0, so update can multiply it without a null check.
             */
            var posted_time: Long = 0
            var image_url: String? = null
        }

        class Points {
            var app_point: Int? = null
            var web_point: Int? = null
            var free_point: Int? = null
        }

        companion object {
            fun fromJson(json: String): UsersMyProfile {
                return Gson().fromJson(json, UsersMyProfile::class.java)
            }
        }
    }

    /**
     * Reply to the daily-init call, the widest here: besides the user's detail it carries the
     * level table, unread messages, recovery periods, notices, latest version, sale end, start
     * voice, and the category and label lists.
     */
    class UsersDailyInit: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Each section is applied only when present. The exceptions are the latest version, the
         * limited-sale end and the start voice, which are pushed on every call that has a Result
         * and use null, 0 or empty strings when absent. The User is changed in place and returned.
         */
        fun update(user: User): User {
            result?.also { res ->
                res.detail?.also { p ->
                    user.profile.update(
                            id = p.uid,
                            code = p.unique_code,
                            name = p.name,
                            email = p.email,
                            image = p.image_url,
                            thumb = p.s_image_url,
                            emailVerification = p.email_verification,
                            hasTweeted = p.received_twitter_bonus != 0)
                    // hasTweeted above is true for any non-zero received_twitter_bonus, and that
                    // field defaults to 0 when the key is absent.
                    user.state.update(
                            point = p.point,
                            cheer = p.cheer,
                            level = p.level,
                            totalCheer = p.total_cheer,
                            recoveryTime = p.recovery_time,
                            notification = p.notification)
                    // The login count comes from total_login_count, and the awarded points come
                    // from add_point.
                    user.login.update(
                            count = p.total_login_count,
                            point = p.add_point)
                    p.latest_item?.also { latest ->
                        latest.item_id?.also { itemId ->
                            user.latestCheered.update(
                                    itemId = itemId,
                                    postedAt = latest.posted_time * 1000,
                                    imageUrl = latest.image_url)
                        }
                    }
                    p.point_list?.also { l -> user.points.update(l.free_point, l.app_point, l.web_point) }
                    // poster_label_winning defaults to 0, so without it the recent-acquire time is
                    // set to 0; a value of 1700000000 becomes 1700000000000.
                    user.prize.updateRecentAcquire(p.poster_label_winning * 1000)
                }
                // level table
                res.level_table?.also { l ->
                    val table = LevelTable()
                    // A row is kept only when level, total_cheer and cheer are set, cheer is above
                    // 0, and recovery is set and above 0; a row with cheer 0 or recovery 0 is
                    // dropped.
                    for (r in l) {
                        if (r.level != null && r.total_cheer != null && r.cheer != null
                                && r.cheer!! > 0 && r.recovery != null && r.recovery!! > 0) {
                            table.add(LevelTable.Record(r.level!!, r.total_cheer!!, r.cheer!!, r.recovery))
                        }
                    }
                    // Replaces the whole table, so a list whose rows are all rejected leaves an
                    // empty table. An absent level_table keeps the old one.
                    user.levelTable.replace(table)
                    LogUtil.d("LevelTable", "" + user.levelTable)
                }
                // message board
                res.message_box?.also { m -> user.messageBox.update(m.unread_count) }
                // recovery period
                res.cheer_recovery_settings?.also { l ->
                    val holder = RecoveryPoint.Holder()
                    // A period needs a start, an end and a point. Start and end are multiplied by
                    // 1000 before being added, and incomplete rows are skipped.
                    for (r in l) {
                        if (r.start_at != null && r.end_at != null && r.point != null) {
                            holder.addPoint(r.start_at!! * 1000, r.end_at!! * 1000, r.point!!)
                        }
                    }
                    // Replaces every recovery period at once, so the server list is treated as the
                    // full set and not as a delta.
                    user.recoveryPoints.replace(holder)
                }
                // information
                res.information?.also { l ->
                    val list = mutableListOf<Information>()
                    // A notice needs an id and a start time; title, url and image may stay null.
                    for (i in l) {
                        if (i.information_id != null && i.start_time != null) {
                            list.add(Information(
                                    i.information_id!!,
                                    i.title,
                                    i.url,
                                    i.image_url,
                                    i.start_time!! * 1000))
                        }
                    }
                    // Replaces the stored notices entirely, using the same conversion as
                    // UsersInformation.update.
                    user.replaceInformations(list)
                }
                // latest version
                user.updateLatestVersion(res.latest_version)

                // limitedSale end at
                user.updateLimitedSaleEndAt(res.limited_purchase_end_at * 1000)

                // start voice
                val startVoice = user.startVoice
                // A missing start_voice or poster falls back to empty strings, so
                // startVoice.update never receives null here.
                val voiceUrl: String = res.start_voice?.voice_url ?: ""
                val posterName: String = res.start_voice?.poster?.name ?: ""
                val imageUrl: String = res.start_voice?.poster?.image_url ?: ""
                // Arguments go in the order poster name, voice URL, image URL.
                startVoice.update(posterName, voiceUrl, imageUrl)
            }
            return user
        }

        /**
         * Builds a new list from the feed categories and skips any without category_id. Each flag
         * is true for any value above 0. Start and end are multiplied by 1000, starting from
         * defaults that keep the product inside the Long range.
         */
        fun toFeedCategories(): List<ContentCategory> {
            return mutableListOf<ContentCategory>().also { list ->
                result?.content_category?.feed?.forEach { category ->
                    category.category_id?.also { categoryId ->
                        list.add(ContentCategory.create(
                                id = categoryId,
                                name = category.name ?: "",
                                hashtag = category.hashtag ?: "",
                                startTime = category.start_time * 1000,
                                endTime = category.end_time * 1000,
                                isSearchable = category.search > 0,
                                isAtSummary = category.ranking_summary > 0,
                                isShowDailyMonthly = category.regular_ranking > 0,
                                isPostableMovies = category.youtube_post > 0))
                    }
                }
            }
        }

        /**
         * Converts poster labels the same way and skips entries that have no poster_label_id;
         * absent times give the wide default window.
         */
        fun toPosterLabels(): List<ContentCategory> {
            return mutableListOf<ContentCategory>().also { list ->
                result?.poster_label?.forEach { label ->
                    label.poster_label_id?.also { labelId ->
                        list.add(ContentCategory.createAsLabel(
                                labelId = labelId,
                                name = label.name ?: "",
                                startAt = label.start_time * 1000,
                                endAt = label.end_time * 1000))
                    }
                }
            }
        }

        /**
         * Works like toPosterLabels, but for item labels, whose time keys are start_at and end_at.
         */
        fun toItemLabels(): List<ContentCategory> {
            return mutableListOf<ContentCategory>().also { list ->
                result?.item_label?.forEach { label ->
                    label.item_label_id?.also { labelId ->
                        list.add(ContentCategory.createAsLabel(
                                labelId = labelId,
                                name = label.name ?: "",
                                startAt = label.start_at * 1000,
                                endAt = label.end_at * 1000))
                    }
                }
            }
        }

        /**
         * limited_purchase_end_at is non-null and defaults to 0, so update can multiply it without
         * a check.
         */
        class Result {
            var detail: Detail? = null
            var level_table: List<LevelRecord>? = null
            var country: String? = null
            var message_box: MessageBox? = null
            var cheer_recovery_settings: List<RecoverySetting>? = null
            var information: List<InnerInformation>? = null
            var latest_version: String? = null
            var content_category: Categories? = null
            var poster_label: List<PosterLabel>? = null
            var item_label: List<ItemLabel>? = null
            var start_voice: StartVoice? = null
            var limited_purchase_end_at: Long = 0
        }

        class StartVoice {
            var poster: Poster? = null
            var voice_url: String? = null

            class Poster {
                var name: String? = null
                var image_url: String? = null
            }
        }

        class Detail {
            var uid: String? = null
            var unique_code: String? = null
            var name: String? = null
            var email: String? = null
            var image_url: String? = null
            var s_image_url: String? = null
            var level: Int? = null
            var point: Int? = null
            var cheer: Int? = null
            var total_cheer: Int? = null
            var recovery_time: Int? = null
            var total_login_count: Int? = null
            var login_count: Int? = null
            var point_list: Points? = null
            var latest_item: CheeredItem? = null
            var add_point: Int? = null
            var notification: Int? = null
            var email_verification: Int? = null
            /**
             * The non-null defaults let update compare and multiply these values without null
             * checks.
             */
            var received_twitter_bonus: Int = 0
            var poster_label_winning: Long = 0
        }

        class CheeredItem {
            var item_id: Long? = null
            var posted_time: Long = 0
            var image_url: String? = null
        }

        class Points {
            var app_point: Int? = null
            var web_point: Int? = null
            var free_point: Int? = null
        }

        class LevelRecord {
            var level: Int? = null
            var total_cheer: Int? = null
            var cheer: Int? = null
            /**
             * Defaults to 1 when the key is absent, so a row without recovery still passes the
             * positive check in update.
             */
            val recovery: Int? = 1
        }

        class MessageBox {
            /**
             * Defaults to 0 when the key is absent.
             */
            var unread_count: Int = 0
        }

        class RecoverySetting {
            var start_at: Long? = null
            var end_at: Long? = null
            var point: Int? = null
        }

        class InnerInformation {
            var information_id: Long? = null
            var start_time: Long? = null
            var title: String? = null
            var url: String? = null
            var image_url: String? = null
        }

        class Categories {
            var feed: List<CategoryItem>? = null
            var news: List<CategoryItem>? = null
        }

        class CategoryItem {
            var category_id: Long? = null
            var name: String? = null
            var hashtag: String? = null
            // 未指定時のデフォルト値 (*1000 しても Long の範囲内)
            val start_time: Long = -9223372036854775L
            val end_time: Long = 9223372036854775L
            var search: Int = 0
            var ranking_summary: Int = 0
            var regular_ranking: Int = 0
            var youtube_post: Int = 0
        }

        class PosterLabel {
            var poster_label_id: Long? = null
            var name: String? = null
            // 未指定時のデフォルト値 (*1000 しても Long の範囲内)
            val start_time: Long = -9223372036854775L
            val end_time: Long = 9223372036854775L
        }

        class ItemLabel {
            var item_label_id: Long? = null
            var name: String? = null
            // 未指定時のデフォルト値 (*1000 しても Long の範囲内)
            val start_at: Long = -9223372036854775L
            val end_at: Long = 9223372036854775L
        }

        companion object {
            fun fromJson(json: String): UsersDailyInit {
                return Gson().fromJson(json, UsersDailyInit::class.java)
            }
        }
    }

    /**
     * Reply listing cheer totals per poster; toSummaries flattens it into CheerSummary models.
     */
    class UsersCheerSummary: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Returns an empty list when Result or its list is missing. Entries without poster_id are
         * skipped, missing strings become empty, and counts default to 0.
         */
        fun toSummaries(): List<CheerSummary> {
            val res = mutableListOf<CheerSummary>()
            val list = result?.list
            if (list != null) {
                for (summary in list) {
                    if (summary.poster_id != null) {
                        res.add(CheerSummary(
                                summary.poster_id!!,
                                summary.name ?: "",
                                summary.cheer_count,
                                summary.image_url ?: "",
                                summary.s_image_url ?: "",
                                summary.poster_voice_count,
                                summary.having_voice_count))
                    }
                }
            }
            return res
        }

        class Result {
            var list: MutableList<Summary>? = null
        }

        class Summary {
            var poster_id: Long? = null
            var name: String? = null
            var cheer_count: Int = 0
            var image_url: String? = null
            var s_image_url: String? = null
            var poster_voice_count: Int = 0
            var having_voice_count: Int = 0
        }

        companion object {
            fun fromJson(json: String): UsersCheerSummary {
                return Gson().fromJson(json, UsersCheerSummary::class.java)
            }
        }
    }

    /**
     * Reply with the user's stats: per-poster cheer summaries plus dated records, collected into
     * one StatInfo.
     */
    class UsersStats: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Returns an empty StatInfo when Result is absent. Summaries are added first and records
         * after them.
         */
        fun toInfo(): StatInfo {
            val info = StatInfo()
            val r = result
            if (r != null) {
                r.cheer_summary?.forEach { summary ->
                    if (summary.poster_id != null) {
                        info.add(CheerSummary(
                                summary.poster_id!!,
                                summary.name ?: "",
                                summary.cheer_count,
                                summary.image_url ?: "",
                                summary.s_image_url ?: "",
                                summary.poster_voice_count,
                                summary.having_voice_count))
                    }
                }
                // forEach returns Unit, so the elvis falls back to list only when record itself is
                // null; a present but empty record array means list is not read. Each record needs
                // a type and a date, while rank and poster_id default to 0.
                r.record?.forEach { record ->
                    if (record.type != null && record.date != null) {
                        info.add(Record(Record.typeOf(record.type!!),
                                dateOf(record.date!!),
                                record.rank, record.poster_id, record.poster_name ?: "", record.message ?: ""))
                    }
                } ?: r.list?.forEach { record ->
                    if (record.type != null && record.date != null) {
                        info.add(Record(Record.typeOf(record.type!!),
                                dateOf(record.date!!),
                                record.rank, record.poster_id, record.poster_name ?: "", record.message ?: ""))
                    }
                }
            }
            return info
        }

        /**
         * Year, month and day are groups 1, 3 and 5. The separator groups hold an unescaped dot,
         * so any single character between the numbers matches. "2021/03/09" gives 2021, 3, 9. Text
         * that does not match, or a number too large for Int, falls back to the current time.
         */
        private fun dateOf(date: String): Calendar {
            val matcher = Pattern.compile("(\\d+)(.|-|/)(\\d+)(.|-|/)(\\d+)").matcher(date)
            return if (matcher.matches()) {
                try {
                    val year = matcher.group(1).toInt()
                    val month = matcher.group(3).toInt()
                    val day = matcher.group(5).toInt()
                    CalendarUtil.sharedInstance().getCalendar(year, month,  day, false)
                } catch (e: NumberFormatException) {
                    Calendar.getInstance()
                }
            } else {
                Calendar.getInstance()
            }
        }

        class Result {
            var cheer_summary: List<Summary>? = null
            /**
             * record and list share the same row shape; toInfo reads list only when record is
             * absent.
             */
            var record: List<InnerRecord>? = null
            var list: List<InnerRecord>? = null
        }

        class Summary {
            var poster_id: Long? = null
            var name: String? = null
            var cheer_count: Int = 0
            var image_url: String? = null
            var s_image_url: String? = null
            var poster_voice_count: Int = 0
            var having_voice_count: Int = 0
        }

        class InnerRecord {
            var type: Int? = null
            var date: String? = null
            var rank: Int = 0
            var poster_id: Long = 0
            var poster_name: String? = null
            var message: String? = null
        }

        companion object {
            fun fromJson(json: String): UsersStats {
                return Gson().fromJson(json, UsersStats::class.java)
            }
        }
    }

    /**
     * Reply listing purchasable point packs, both regular and time-limited, keyed by product id.
     */
    class UsersPointPurchaseList: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Regular items go in first and limited ones second, so a limited item with the same
         * product_id overwrites the regular entry. A product "p1" that appears in both ends with
         * the limited totals, its limited_item_id and its scaled window. Items missing the id or
         * either point value are skipped.
         */
        fun getMap(): Map<String, Points> {
            val res = mutableMapOf<String, Points>()
            result?.also { result ->
                result.list?.forEach { item ->
                    if (item.product_id != null
                            && item.total_point != null && item.add_point != null) {
                        // Regular packs get 0 for limitedItemId and a 0..0 window.
                        res[item.product_id!!] = Points(
                                total = item.total_point!!,
                                additional = item.add_point!!,
                                limitedItemId = 0,
                                startAt = 0,
                                endAt = 0)
                    }
                }
                result.limited?.forEach { item ->
                    if (item.product_id != null
                            && item.total_point != null && item.add_point != null
                            && item.limited_item_id != null) {
                        res[item.product_id!!] = Points(
                                total = item.total_point!!,
                                additional = item.add_point!!,
                                limitedItemId = item.limited_item_id!!,
                                startAt = item.start_at * 1000,
                                endAt = item.end_at * 1000)
                    }
                }
            }
            return res
        }

        class Result {
            var list: List<InnerItem>? = null
            var limited: List<LimitedItem>? = null
        }

        /**
         * Open so that LimitedItem inherits the shared product and point keys.
         */
        open class InnerItem {
            var product_id: String? = null
            var add_point: Int? = null
            var total_point: Int? = null
        }

        /**
         * start_at and end_at default to 0 when absent, which gives a 0 window after multiplying.
         */
        class LimitedItem: InnerItem() {
            var limited_item_id: Long? = null
            var start_at: Long = 0
            var end_at: Long = 0
        }

        companion object {
            fun fromJson(json: String): UsersPointPurchaseList {
                return Gson().fromJson(json, UsersPointPurchaseList::class.java)
            }
        }
    }

    /**
     * Reply with the notices list; update rebuilds the User's notices from it.
     */
    class UsersInformation: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Replaces the notices only when Result and list are present, so an empty list clears
         * them. Each row needs an id and a start time, and the start time is multiplied by 1000.
         */
        fun update(user: User): User {
            result?.list?.also { list ->
                val res = mutableListOf<Information>()
                for (i in list) {
                    if (i.information_id != null && i.start_time != null) {
                        res.add(Information(
                                i.information_id!!,
                                i.title,
                                i.url,
                                i.image_url,
                                i.start_time!! * 1000))
                    }
                }
                user.replaceInformations(res)
            }
            return user
        }

        class Result {
            var list: List<InnerInformation>? = null
        }

        class InnerInformation {
            var information_id: Long? = null
            var start_time: Long? = null
            var title: String? = null
            var url: String? = null
            var image_url: String? = null
        }

        companion object {
            fun fromJson(json: String): UsersInformation {
                return Gson().fromJson(json, UsersInformation::class.java)
            }
        }
    }

    /**
     * Reply listing the user's prize wins; update rebuilds the prize list and moves the read
     * marker forward.
     */
    class UsersWinStatus: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * recentReadTime ends as the largest scaled updated_at, or 0 for an empty list; updated_at
         * values of 100 and 250 give 250000. The recent-read timestamps are read once before the
         * loop and shared by every prize built. Nothing changes when Result or list is absent.
         */
        fun update(user: User): User {
            var recentReadTime = 0L
            result?.list?.also { list ->
                val itemList = mutableListOf<Prize>()
                val timestamps = user.prize.recentRead
                for (l in list) {
                    val winTime = l.updated_at * 1000
                    recentReadTime = maxOf(winTime, recentReadTime)
                    // Because && binds tighter than ||, the block reduces to type 2, or type 3
                    // with supporter_present_type 3, and the != checks are implied by the ==
                    // checks. So type 2 with any present type, or 3 with 3, builds a video prize,
                    // while 3 with 1 builds a plain one.
                    State {
                        val t = l.type
                        val s = l.supporter_present_type
                        (t == null || t != 0) && (t == null || t != 1) && (t != null && t == 2)
                                || (t != null && t == 3)
                                && (s == null || s != 0) && (s == null || s != 1) && (s == null || s != 2) && (s != null && s == 3)
                    }.ifTrue {
                        itemList.add(Prize.createForVideo(
                                l.name ?: "",
                                l.poster_name ?: "",
                                l.url ?: "",
                                l.video_thumbnail_url ?: "",
                                l.video_hls_url ?: "",
                                l.user_name ?: "",
                                l.user_message ?: "",
                                l.status,
                                winTime,
                                l.form_end_time * 1000,
                                timestamps))
                    }.ifFalse {
                        itemList.add(Prize.createForOther(
                                l.name ?: "",
                                l.poster_name ?: "",
                                l.url ?: "",
                                l.status,
                                winTime,
                                l.form_end_time * 1000,
                                timestamps))
                    }
                    // Logs the scaled time next to the user's current recent-acquire and
                    // recent-read values.
                    LogUtil.d("UsersWinStatus", "time: $winTime (${user.prize.recentAcquire}, ${user.prize.recentRead}) ${l.updated_at}")
                }
                // Passes the maximum time and every prize built to the prize holder in one call
                // after the loop.
                user.prize.updateRecentRead(recentReadTime, itemList)
            }
            return user
        }

        class Result {
            var list: MutableList<InnerItem>? = null
        }

        class InnerItem {
            var name: String? = null
            var url: String? = null
            var video_mp4_url: String? = null
            var video_hls_url: String? = null
            var video_thumbnail_url: String? = null
            var type: Int? = null
            var supporter_present_type: Int? = null
            var poster_name: String? = null
            var user_name: String? = null
            var user_message: String? = null
            var winner_id: Long? = null
            var poster_id: Long? = null
            var poster_label_id: Long? = null
            var start_time: Long? = null
            var end_time: Long? = null
            var status: Int = 0
            var updated_at: Long = 0
            /**
             * form_end_time defaults to 0, so a missing deadline becomes 0 after multiplying.
             */
            var form_end_time: Long = 0
        }

        companion object {
            fun fromJson(json: String): UsersWinStatus {
                return Gson().fromJson(json, UsersWinStatus::class.java)
            }
        }
    }

    /**
     * Reply describing the rewarded video ad: its id, reward, play count and reset hour.
     */
    class UsersMovieAd: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * A missing Result gives an AdInfo of all zeros instead of null; otherwise each field is
         * copied across directly.
         */
        fun toInfo(): VideoReward.AdInfo {
            return when (val res = result) {
                null -> {
                    VideoReward.AdInfo(
                            movieAdId = 0,
                            rewordPoint = 0,
                            playTimes = 0,
                            resetHour = 0)
                }
                else -> {
                    VideoReward.AdInfo(
                            movieAdId = res.movie_ad_id,
                            rewordPoint = res.reward_point,
                            playTimes = res.play_times,
                            resetHour = res.reset_hour)
                }
            }
        }

        class Result {
            var movie_ad_id: Long = 0
            var reward_point: Int = 0
            var play_times: Int = 0
            var reset_hour: Int = 0
        }

        companion object {
            fun fromJson(json: String): UsersMovieAd {
                return Gson().fromJson(json, UsersMovieAd::class.java)
            }
        }
    }

    /**
     * Reply after a rewarded ad finishes, carrying the new point total and the updated reward and
     * play counts.
     */
    class UsersFinishMovieAd : Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * Returns nothing, unlike the other update methods. Only the point total is applied, and
         * nothing happens when Result is absent.
         */
        fun update(user: User) {
            result?.also { res ->
                user.state.updatePoint(res.point)
            }
        }

        /**
         * Builds a new AdInfo. Reward and play count come from the reply whenever Result exists,
         * even as the default 0 when their keys are missing, and from adInfo otherwise. Id and
         * reset hour always come from adInfo. With adInfo play 2 and reply play 3, the result is
         * 3.
         */
        fun replace(adInfo: VideoReward.AdInfo): VideoReward.AdInfo {
            return VideoReward.AdInfo(
                    movieAdId = adInfo.movieAdId,
                    rewordPoint = result?.reward_point ?: adInfo.rewordPoint,
                    playTimes = result?.play_times ?: adInfo.playTimes,
                    resetHour = adInfo.resetHour)
        }

        class Result {
            var point: Int = 0
            var play_times: Int = 0
            var reward_point: Int = 0
        }

        companion object {
            fun fromJson(json: String): UsersFinishMovieAd {
                return Gson().fromJson(json, UsersFinishMovieAd::class.java)
            }
        }
    }

    /**
     * Reply listing the user's subscriptions, each holding the user's side, the poster and its
     * groups.
     */
    class UsersSupportList: Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        /**
         * A missing Result or list gives an empty list, and a missing group array gives an empty
         * group list.
         */
        fun getSubscriptions(): List<Subscription> {
            return result?.list?.map { item ->
                Subscription(
                        user = item.user.getAsUser(),
                        poster = item.poster.getAsPoster(),
                        group = item.group?.map { g -> g.getAsGroup() } ?: mutableListOf())
            } ?: mutableListOf()
        }

        class Result {
            var list: MutableList<ListItem>? = null
        }

        class ListItem {
            /**
             * These start as ready-made instances, so an omitted user or poster object still gives
             * default values in getSubscriptions.
             */
            val user: InnerUser = InnerUser()
            val poster: InnerPoster = InnerPoster()
            var group: List<InnerGroup>? = null
        }

        class InnerUser {
            var supporter_seq: Int = 0
            var price: Int = 0
            var created_at: Long = 0
            var next_update_at: Long = 0
            var auto_update_alert: Int = 0
            var depay_period_end_at: Long = 0

            /**
             * All three times are multiplied by 1000, and renewError is true for any
             * auto_update_alert above 0.
             */
            fun getAsUser(): Subscription.User {
                return Subscription.User(
                        supporterNo = this.supporter_seq,
                        backedPrice = this.price,
                        createdAt = this.created_at * 1000,
                        nextUpdateAt = this.next_update_at * 1000,
                        renewError = this.auto_update_alert > 0,
                        graceDate = this.depay_period_end_at * 1000)
            }
        }

        /**
         * Strings default to empty and poster_id to 0 when their keys are absent.
         */
        class InnerPoster {
            var poster_id: Long = 0
            val name: String = ""
            val image_url: String = ""
            val s_image_url: String = ""
            val supporter_name: String = ""

            fun getAsPoster(): Subscription.Poster {
                return Subscription.Poster(
                        posterId = this.poster_id,
                        name = this.name,
                        imageUrl = this.image_url,
                        thumbnailUrl = this.s_image_url,
                        supporterName = this.supporter_name)
            }
        }

        class InnerGroup {
            var group_id: Long = 0
            val name: String = ""

            /**
             * Group id defaults to 0 and the name to an empty string when absent.
             */
            fun getAsGroup(): Subscription.Group {
                return Subscription.Group(
                        groupId = this.group_id,
                        name = this.name)
            }

        }

        companion object {
            fun fromJson(json: String): UsersSupportList {
                return Gson().fromJson(json, UsersSupportList::class.java)
            }
        }
    }

    /**
     * Reply to claiming a bonus; getAddedPoint returns the points added, or 0 when Result is
     * absent.
     */
    class UsersReceiveBonusPoint : Responses.Response() {
        @SerializedName("Result") var result: Result? = null

        class Result {
            var add_point: Int = 0
        }

        fun getAddedPoint(): Int {
            return result?.add_point ?: 0
        }

        companion object {
            fun fromJson(json: String): UsersReceiveBonusPoint {
                return Gson().fromJson(json, UsersReceiveBonusPoint::class.java)
            }
        }
    }
}
