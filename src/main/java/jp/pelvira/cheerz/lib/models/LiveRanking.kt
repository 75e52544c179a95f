/*
 * Models a live-event notice and builds its two display lines from string resources. typeOf and
 * rankTypeOf turn integer codes into the enums and return null for unknown codes. line0 picks the
 * event name in the chosen language. line1 shows the final rank once the event is done. While
 * live, it shows the current rank with the device's current hour and minute.
 */
package jp.pelvira.cheerz.lib.models

import android.content.Context
import java.util.Calendar
import jp.pelvira.cheerz.lib.R

/*
 * ライブイベントの通知を表現する
 */
class LiveRanking(
    val type: LiveRanking.Type,
    val itemId: Long,
    val rankType: LiveRanking.RankType,
    val nameJa: String,
    val nameEn: String,
    val rank: Int,
    val cheer: Int,
    val target: Int,
    val time: Long
) {
    enum class Type {
        LIVE,
        DONE,
    }

    enum class RankType {
        TOP,
        IN,
        OUT,
    }

    companion object {
        fun typeOf(type: Int): Type? {
            return when (type) {
                1 -> Type.LIVE
                2 -> Type.DONE
                else -> null
            }
        }

        fun rankTypeOf(type: Int): RankType? {
            return when (type) {
                1 -> RankType.TOP
                2 -> RankType.IN
                3 -> RankType.OUT
                else -> null
            }
        }
    }

    /**
     * A single Calendar per instance. line1 resets it to the current time on every live call
     * before reading the hour and minute.
     */
    val calendar: Calendar = Calendar.getInstance()

    private fun name(ja: Boolean): String {
        return if (ja) nameJa else nameEn
    }

    fun line0(context: Context, ja: Boolean): String {
        return when (type) {
            Type.LIVE -> context.getString(R.string.lib_live_event, name(ja))
            Type.DONE -> context.getString(R.string.lib_done_event, name(ja))
        }
    }

    fun line1(context: Context): String {
        // DONE ignores rankType and the clock, and only rank is formatted.
        return if (type == Type.DONE) {
            context.getString(R.string.lib_done_event_ranking, rank)
        } else {
            calendar.timeInMillis = System.currentTimeMillis()
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            when (rankType) {
                RankType.TOP -> context.getString(R.string.lib_live_event_top, rank, hour, minute)
                // IN also passes rank - 1, so rank 5 formats 4 as well. OUT passes target in that
                // position instead.
                RankType.IN -> context.getString(R.string.lib_live_event_in, rank, rank - 1, cheer, hour, minute)
                RankType.OUT -> context.getString(R.string.lib_live_event_out, rank, target, cheer, hour, minute)
            }
        }
    }
}
