/*
 * Parses a JSON body with Gson into TopIndex and converts it into a HomeInfo model. fromJson
 * builds the object, and the private nested classes mirror each section of the JSON Result object.
 * getHomeInfo then copies each section into the matching HomeInfo type. Along the way it renames
 * fields, turns second timestamps into milliseconds and replaces absent sections with zeros, empty
 * strings or empty lists. Because result and every nested class are private, getHomeInfo is how
 * callers reach this data.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.models.HomeInfo

class ResponsesTop {
    class TopIndex : Responses.Response() {
        /**
         * Property names match the snake_case JSON keys exactly, since Gson maps fields by name.
         * Gson writes the fields through reflection, so the private setters and vals still get
         * filled, and a key absent from the JSON keeps its initial null, 0 or empty string.
         */
        private class Result {
            var message_box: MessageBox? = null
                private set
            var home_banners: List<HomeBanner>? = null
                private set
            var events: List<Event>? = null
                private set
            var trend_items: List<TrendItem>? = null
                private set
            var posters_having_profile_voice: List<Poster>? = null
                private set
            var continuous_posters: List<Poster>? = null
                private set
            var new_posters: List<Poster>? = null
                private set
            var daily_articles: List<Article>? = null
                private set
            var subscription_posters: List<Poster>? = null
                private set
            var cheerplace_events: List<CheerplaceEvent>? = null
                private set
            var bonus: Bonus? = null
                private set
            // ヘッダ画像(SP)
            val sp_cover_image_url = ""
        }

        /**
         * Whether message_box or unread_count is absent, getHomeInfo reports 0 messages either
         * way.
         */
        private class MessageBox {
            // 未読メッセージ数
            var unread_count: Int = 0
                private set
        }

        // 画像&リンク・カルーセル
        private class HomeBanner {
            val url = ""
            /**
             * These become url and imageUrl in HomeInfo.HomeBanner, and an absent key leaves an
             * empty string.
             */
            val image_url = ""
        }

        // 現在進行中のイベント
        private class Event {
            var poster_label_id: Long = 0
                private set
            val name = ""
            /**
             * start_time and end_time are in seconds; getHomeInfo multiplies them by 1000, so 1700
             * becomes 1700000 milliseconds.
             */
            var start_time: Long = 0
                private set
            var end_time: Long = 0
                private set
            /**
             * An absent posters list becomes an empty list in HomeInfo, not null.
             */
            var posters: List<EventPoster>? = null
                private set
        }

        // 現在進行中のイベントに紐づく推しメン
        private class EventPoster {
            val name = ""
        }

        // トレンド
        private class TrendItem {
            /**
             * getHomeInfo copies name into posterName and s_image_url into imageUrl.
             */
            var poster_id: Long = 0
                private set
            val name = ""
            val s_image_url = ""
        }

        // 推しメン
        private class Poster {
            /**
             * Shared by four result lists (posters_having_profile_voice, continuous_posters,
             * new_posters and subscription_posters), and all of them map to HomeInfo.Poster the
             * same way.
             */
            var poster_id: Long = 0
                private set
            val name = ""
            val s_image_url = ""
        }

        // デイリー記事
        private class Article {
            val title = ""
            val image_url = ""
            /**
             * news_id, width, height and rank are copied unchanged and stay 0 when their keys are
             * absent.
             */
            var news_id: Long = 0
                private set
            var width: Int = 0
                private set
            var height: Int = 0
                private set
            var rank: Int = 0
                private set
        }

        // チアプレイベント
        private class CheerplaceEvent {
            val name = ""
            val genre_name = ""
            val place_area = ""
            /**
             * Read as a Long and passed to HomeInfo as that raw number, with no conversion to a
             * Boolean.
             */
            var soldout: Long = 0
                private set
            val event_page_url = ""
            val image_url = ""
        }

        // ボーナス
        private class Bonus {
            // 本日お気に入りした人数
            var favorite_posters: Int = 0
                private set
            // お気に入りしたポイント
            var favorite_points: Int = 0
                private set
            // 本日ザッピングした人数
            var zapping_posters_today: Int = 0
                private set
            // 全期間のザッピングした人数
            var zapping_posters: Int = 0
                private set
            // 全期間のザッピングしたポイント
            var zapping_points: Int = 0
                private set
            // 受け取った合計ボーナスポイント
            var total_points: Int = 0
                private set
            // ボーナスを受け取ったかどうか
            var received: Int = 0
        }

        /**
         * The top-level key is capitalized, unlike the snake_case keys inside it, so only this
         * field needs an explicit name.
         */
        @SerializedName("Result")
        private var result: Result? = null

        /**
         * No list in the result is ever null: a missing result or list maps to an empty list, and
         * a missing bonus maps to HomeInfo.Bonus(). In the bonus, favorite.postersToday is always 0.
         * favorite_posters and favorite_points fill favorite's posters and
         * points. The three zapping counts fill zapping in the order shown. isReceived
         * is true only when received is above 0.
         */
        fun getHomeInfo(): HomeInfo {
            // Each field is read through its own safe-call chain, so one absent section doesn't
            // affect the others; messageCount falls back to 0 and coverImageUrl to an empty string
            // when result is absent.
            return HomeInfo(
                    messageCount = result?.message_box?.unread_count ?: 0,
                    coverImageUrl = result?.sp_cover_image_url ?: "",
                    homeBanners = result?.home_banners?.map {
                        HomeInfo.HomeBanner(
                                url = it.url,
                                imageUrl = it.image_url
                        )
                    } ?: listOf(),
                    events = result?.events?.map {
                        // Only the times are scaled, as start_time * 1000 and end_time * 1000;
                        // posterLabelId and name pass through unchanged.
                        HomeInfo.Event(
                                posterLabelId = it.poster_label_id,
                                name = it.name,
                                startTime = it.start_time * 1000,
                                endTime = it.end_time * 1000,
                                posters = it.posters?.map {
                                    // Only name is set here, so posterId and imageUrl take
                                    // whatever defaults the HomeInfo.Poster constructor declares.
                                    HomeInfo.Poster(
                                            name = it.name
                                    )
                                } ?: listOf()
                        )
                    } ?: listOf(),
                    trendItems = result?.trend_items?.map {
                        HomeInfo.TrendItem(
                                posterId = it.poster_id,
                                posterName = it.name,
                                imageUrl = it.s_image_url
                        )
                    } ?: listOf(),
                    postersHasVoice = result?.posters_having_profile_voice?.map {
                        // This Poster to HomeInfo.Poster mapping repeats for continuous_posters,
                        // new_posters and subscription_posters, and the copies differ only in the
                        // source list and the target field.
                        HomeInfo.Poster(
                                name = it.name,
                                posterId = it.poster_id,
                                imageUrl = it.s_image_url
                        )
                    } ?: listOf(),
                    postersContinuous = result?.continuous_posters?.map {
                        HomeInfo.Poster(
                                name = it.name,
                                posterId = it.poster_id,
                                imageUrl = it.s_image_url
                        )
                    } ?: listOf(),
                    postersNewbie = result?.new_posters?.map {
                        HomeInfo.Poster(
                                name = it.name,
                                posterId = it.poster_id,
                                imageUrl = it.s_image_url
                        )
                    } ?: listOf(),
                    dailyArticles = result?.daily_articles?.map {
                        HomeInfo.Article(
                                title = it.title,
                                imageUrl = it.image_url,
                                newsId = it.news_id,
                                width = it.width,
                                height = it.height,
                                rank = it.rank
                        )
                    } ?: listOf(),
                    postersSupporterActive = result?.subscription_posters?.map {
                        HomeInfo.Poster(
                                name = it.name,
                                posterId = it.poster_id,
                                imageUrl = it.s_image_url
                        )
                    } ?: listOf(),
                    cheerplaceEvents = result?.cheerplace_events?.map {
                        // name, genre_name, place_area, event_page_url and image_url are renamed
                        // to camelCase, and each stays an empty string when its key is absent.
                        HomeInfo.CheerplaceEvent(
                                name = it.name,
                                genreName = it.genre_name,
                                placeArea = it.place_area,
                                soldout = it.soldout,
                                eventPageUrl = it.event_page_url,
                                imageUrl = it.image_url
                        )
                    } ?: listOf(),
                    bonus = result?.bonus?.let { bonus ->
                        HomeInfo.Bonus(
                                favorite = HomeInfo.Counts(
                                        postersToday = 0,
                                        posters = bonus.favorite_posters,
                                        points = bonus.favorite_points
                                ),
                                zapping = HomeInfo.Counts(
                                        postersToday = bonus.zapping_posters_today,
                                        posters = bonus.zapping_posters,
                                        points = bonus.zapping_points
                                ),
                                totalPoints = bonus.total_points,
                                isReceived = bonus.received > 0
                        )
                    } ?: HomeInfo.Bonus()
            )
        }

        companion object {
            /**
             * Builds a new Gson on each call; malformed JSON makes Gson throw JsonSyntaxException
             * instead of returning a partial object.
             */
            fun fromJson(json: String): TopIndex {
                return Gson().fromJson(json, TopIndex::class.java)
            }
        }
    }
}
