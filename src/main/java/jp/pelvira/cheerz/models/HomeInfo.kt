/*
 * Models a snapshot of home data (message count, cover image, banner, event, poster and article
 * lists, and bonus counts) and caches it as JSON in SharedPreferences. store serializes the whole
 * object with Gson under one key. loadFrom reads that key back, returning an empty instance when
 * nothing is stored. setReceivedFlag chains the two, loading the cache, flipping one bonus flag
 * and writing the result back.
 */
package jp.pelvira.cheerz.models

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

data class HomeInfo(
    val messageCount: Int,
    val coverImageUrl: String,
    val homeBanners: List<HomeBanner>,
    val events: List<Event>,
    val trendItems: List<TrendItem>,
    val postersHasVoice: List<Poster>,
    val postersContinuous: List<Poster>,
    val postersNewbie: List<Poster>,
    val dailyArticles: List<Article>,
    val postersSupporterActive: List<Poster>,
    val cheerplaceEvents: List<CheerplaceEvent>,
    val bonus: Bonus
) {

    data class HomeBanner(
        val url: String = "",
        val imageUrl: String = ""
    )

    data class Event(
        val posterLabelId: Long = 0,
        val name: String = "",
        val startTime: Long = 0,
        val endTime: Long = 0,
        val posters: List<Poster> = ArrayList()
    ) {
        /**
         * Joins the names of this event's posters with sep, so posters named A and B with ", "
         * give "A, B"; an event with no posters gives an empty string.
         */
        fun joinedNames(sep: String): String {
            return posters.joinToString(sep) {
                it.name
            }
        }
    }

    data class TrendItem(
        val posterId: Long = 0,
        val posterName: String = "",
        val imageUrl: String = ""
    )

    data class Poster(
        val name: String = "",
        val posterId: Long = 0,
        val imageUrl: String = ""
    )

    data class Article(
        val newsId: Long = 0,
        val title: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val imageUrl: String = "",
        val rank: Int = 0
    )

    data class CheerplaceEvent(
        val name: String = "",
        val genreName: String = "",
        val placeArea: String = "",
        val soldout: Long = 0L,
        val eventPageUrl: String = "",
        val imageUrl: String = ""
    )

    /**
     * isReceived defaults to true, so a Bonus built from defaults, as the empty fallbacks in
     * loadFrom are, counts as already received.
     */
    data class Bonus(
        val favorite: Counts = Counts(),
        val zapping: Counts = Counts(),
        val totalPoints: Int = 0,
        val isReceived: Boolean = true
    )

    data class Counts(
        val postersToday: Int = 0,
        val posters: Int = 0,
        val points: Int = 0
    )

    fun store(preferences: SharedPreferences) {
        preferences.edit {
            // this@HomeInfo is needed because inside the edit block the receiver is the
            // SharedPreferences editor; edit applies the change without blocking unless commit is
            // requested.
            putString(HOME_INFO_CACHE_FOR_BOOTING, Gson().toJson(this@HomeInfo))
        }
    }

    companion object {
        private const val HOME_INFO_CACHE_FOR_BOOTING = "HOME_INFO_CACHE_FOR_BOOTING"

        fun loadFrom(preferences: SharedPreferences): HomeInfo {
            val json = preferences.getString(HOME_INFO_CACHE_FOR_BOOTING, null)
            return if (json == null) {
                // With no cached JSON the result has a zero message count, an empty cover URL,
                // empty lists and a default Bonus.
                HomeInfo(0, "", ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList(), Bonus())
            } else {
                // Gson fills fields without running the Kotlin constructor, so non-null declared
                // properties can come back null.
                val info = Gson().fromJson(json, HomeInfo::class.java)
                // Gson may leave fields null, so missing lists and bonus fall back to empty values
                HomeInfo(
                    messageCount = info.messageCount,
                    coverImageUrl = info.coverImageUrl,
                    homeBanners = info.homeBanners ?: ArrayList(),
                    events = info.events ?: ArrayList(),
                    trendItems = info.trendItems ?: ArrayList(),
                    postersHasVoice = info.postersHasVoice ?: ArrayList(),
                    postersContinuous = info.postersContinuous ?: ArrayList(),
                    postersNewbie = info.postersNewbie ?: ArrayList(),
                    dailyArticles = info.dailyArticles ?: ArrayList(),
                    postersSupporterActive = info.postersSupporterActive ?: ArrayList(),
                    cheerplaceEvents = info.cheerplaceEvents ?: ArrayList(),
                    bonus = info.bonus ?: Bonus()
                )
            }
        }

        /**
         * Reads the current cache, sets bonus.isReceived to true on a copy and stores it; with
         * nothing cached this writes the empty fallback instance.
         */
        fun setReceivedFlag(preferences: SharedPreferences) {
            val info = loadFrom(preferences)
            info.copy(
                bonus = info.bonus.copy(isReceived = true)
            ).store(preferences)
        }
    }
}
