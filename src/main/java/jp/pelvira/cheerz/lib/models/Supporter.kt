/*
 * Models a ranked supporter entry and the ranking event that groups such entries, and converts
 * between event types and their lowercase strings. Supporter holds the per-person figures. Event
 * holds a type, a poster id and target id, a date and a mutable list of Supporter. Event's
 * companion builds events for today, yesterday, this month and last month from CalendarUtil's
 * shared today, and for label or content-category targets. Both classes have a no-argument private
 * constructor, which the Parcelable wrappers in this package call before they set each field by
 * reflection.
 */
package jp.pelvira.cheerz.lib.models

import jp.pelvira.cheerz.lib.CalendarUtil
import org.parceler.Parcel
import java.util.Calendar

@Parcel
data class Supporter(val uid: String,
                     val icon: IconType,
                     val rank: Int,
                     val name: String, val count: Int, val level: Int, val imageUrl: String, val thumbnailUrl: String, val supporterNo: Long) {

    /**
     * Parceler 用
     */
    private constructor() : this("", IconType.Heart, 0, "", 0, 0, "", "", 0L)

    enum class IconType { Heart, Trophy }

    /**
     * Event is a data class holding a MutableList, so equals and hashCode follow the list's
     * contents. Adding a supporter after the event is used as a hash key changes its hash.
     */
    @Parcel
    data class Event(
            val type: Type, val name: String, val posterId: Long, val targetId: Long, val date: Calendar, val supporters: MutableList<Supporter>) {

        /**
         * Parceler 用
         */
        private constructor() : this(Type.Daily, "", 0L, 0L, Calendar.getInstance(), ArrayList())

        /**
         * Only the first seven constants have a string that typeOf(String) accepts. Label and
         * ContentCategory can be turned into a string but not parsed back.
         */
        enum class Type {
            Daily, Weekly, Monthly, TotalCheer, TotalEventCheer, TotalStreaming, DailyTop,// イベント種別
            Label, ContentCategory// インメモリ用（仮）
        }

        /**
         * targetId is read as a label id only for Label events. Every other type gives null, even
         * when targetId is set.
         */
        fun getLabelId(): Long? {
            return when (type) {
                Supporter.Event.Type.Label -> targetId
                else -> null
            }
        }

        /**
         * Daily, Weekly, Monthly and ContentCategory treat targetId as a category id, with 0
         * meaning none. A Weekly event with targetId 5 gives 5, one with targetId 0 gives null,
         * and a Label event gives null whatever its targetId.
         */
        fun getCategoryId(): Long? {
            return when (type) {
                Supporter.Event.Type.Daily, Supporter.Event.Type.Weekly, Supporter.Event.Type.Monthly, Supporter.Event.Type.ContentCategory -> if (targetId == 0L) null else targetId
                else -> null
            }
        }

        companion object {
            /**
             * Unrecognised strings, including "label" and "content_category", return null, so
             * callers must handle a missing type.
             */
            fun typeOf(type: String): Type? {
                return when (type) {
                    "daily" ->Type.Daily
                    "weekly" -> Type.Weekly
                    "monthly" -> Type.Monthly
                    "total_cheer" -> Type.TotalCheer
                    "total_event_cheer" -> Type.TotalEventCheer
                    "total_streaming" -> Type.TotalStreaming
                    "daily_top" -> Type.DailyTop
                    else -> null
                }
            }

            /**
             * The when lists every constant without an else branch, so adding a Type fails to
             * compile until it gets a string here.
             */
            fun typeOf(type: Type): kotlin.String {
                return when (type) {
                    Type.Daily -> "daily"
                    Type.Weekly -> "weekly"
                    Type.Monthly -> "monthly"
                    Type.TotalCheer -> "total_cheer"
                    Type.TotalEventCheer -> "total_event_cheer"
                    Type.TotalStreaming -> "total_streaming"
                    Type.DailyTop -> "daily_top"
                    Type.Label -> "label"
                    Type.ContentCategory -> "content_category"
                }
            }

            /**
             * targetId is fixed to 0, so getCategoryId and getLabelId both return null for events
             * built here.
             */
            fun createEvent(type: Type, name: String, posterId: Long, date: Calendar, supporters: MutableList<Supporter>): Supporter.Event {
                return Supporter.Event(type, name, posterId, 0, date, supporters)
            }

            /**
             * ラベルイベント生成
             */
            fun createLabelEvent(name: String, posterId: Long, labelId: Long): Supporter.Event {
                return Supporter.Event(Supporter.Event.Type.Label, name, posterId, labelId, Calendar.getInstance(), mutableListOf())
            }

            /**
             * カテゴリーイベント生成
             */
            fun createContentCategoryEvent(name: String, posterId: Long, categoryId: Long): Supporter.Event {
                return Supporter.Event(Supporter.Event.Type.ContentCategory, name, posterId, categoryId, Calendar.getInstance(), mutableListOf())
            }

            /**
             * 本日イベント生成
             */
            fun createTodayEvent(name: String, posterId: Long, categoryId: Long): Supporter.Event {
                // The date comes from CalendarUtil's shared getToday(false). categoryId goes into
                // targetId, where 0 reads back as no category.
                val date: Calendar = CalendarUtil.sharedInstance().getToday(false)
                return Supporter.Event(Supporter.Event.Type.Daily, name, posterId, categoryId, date, mutableListOf())
            }

            /**
             * 昨日イベント生成
             */
            fun createYesterdayEvent(name: String, posterId: Long, categoryId: Long): Supporter.Event {
                val date: Calendar = CalendarUtil.sharedInstance().getToday(false)
                // Calendar.add carries across month and year boundaries, so the first of a month
                // becomes the last day of the previous month.
                date.add(Calendar.DAY_OF_MONTH, -1)
                return Supporter.Event(Supporter.Event.Type.Daily, name, posterId, categoryId, date, mutableListOf())
            }

            /**
             * 本月イベント生成
             */
            fun createThisMonthEvent(name: String, posterId: Long, categoryId: Long): Supporter.Event {
                val date: Calendar = CalendarUtil.sharedInstance().getToday(false)
                return Supporter.Event(Supporter.Event.Type.Monthly, name, posterId, categoryId, date, mutableListOf())
            }

            /**
             * 先月イベント生成
             */
            fun createLastMonthEvent(name: String, posterId: Long, categoryId: Long): Supporter.Event {
                val date: Calendar = CalendarUtil.sharedInstance().getToday(false)
                // Calendar.add on MONTH clamps the day when the earlier month is shorter, so the
                // 31st, in a month that follows a 30-day month, becomes the 30th.
                date.add(Calendar.MONTH, -1)
                return Supporter.Event(Supporter.Event.Type.Monthly, name, posterId, categoryId, date, mutableListOf())
            }

        }
    }

    companion object {
        /**
         * Only code 1 selects Trophy. 0, 2 or any other value falls back to Heart.
         */
        fun iconTypeOf(type: Int): IconType {
            return when (type) {
                1 -> IconType.Trophy
                else -> IconType.Heart
            }
        }
    }

}
