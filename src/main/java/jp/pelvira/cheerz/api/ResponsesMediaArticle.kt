/*
 * Parses media article API responses with Gson and turns them into MediaArticle models.
 * MediaArticleList holds pickup banners and a plain article list, and toArticleHolder runs
 * makePickups and then makeArticles to bundle both into one Holder. MediaArticleArticle holds one
 * flat article, and getArticle builds a single MediaArticle from it. Each article-shaped type
 * converts itself through makePayment, makePreface, makeBlocks and makeImages. Times and periods
 * are scaled by 1000 on the way out. A caller must parse with fromJson first, because every
 * conversion method only reads the fields Gson filled in.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import jp.pelvira.cheerz.lib.models.MediaArticle

/**
 * Holds no state of its own and only groups the list response and the single-article response.
 */
class ResponsesMediaArticle {

    /**
     * Response for an article listing: under the "Result" key it carries a "pickup" array of
     * banners, each wrapping an article, and a "list" array of plain articles.
     */
    class MediaArticleList : Responses.Response() {

        companion object {
            /**
             * Creates a new Gson for each call. The nested classes have no-argument constructors,
             * so a field missing from the JSON keeps the default declared below. Malformed JSON
             * makes Gson throw JsonSyntaxException instead of returning a partial object.
             */
            fun fromJson(json: String): MediaArticleList
                    = Gson().fromJson(json, MediaArticleList::class.java)
        }

        /**
         * Stays null when the JSON has no "Result" key. Both make methods then return empty lists,
         * so toArticleHolder still yields a Holder, with nothing in it.
         */
        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Walks result.pickup in JSON order and drops any entry whose news object is missing, so
         * three pickups with one lacking news give two MediaArticles. The pickup's own is_pr,
         * priority, start_at and end_at are never copied.
         */
        private fun makePickups(): List<MediaArticle> {
            val pickups: MutableList<MediaArticle> = mutableListOf()
            result?.pickup?.forEach { pickupItem ->
                pickupItem.news?.let {
                    // Article fields, including start and end times, come from the nested news
                    // object. The pickup entry's own title and image go only into
                    // MediaArticle.Pickup. Times are multiplied by 1000, so start_at 1500000000
                    // becomes postedTime 1500000000000. An absent time stays 0.
                    pickups.add(MediaArticle(
                            articleId = it.news_id,
                            image = MediaArticle.ImageInfo(
                                    url = it.image_url,
                                    width = it.image_width,
                                    height = it.image_height
                            ),
                            thumbnail = MediaArticle.ImageInfo(
                                    url = it.s_image_url,
                                    width = it.s_image_width,
                                    height = it.s_image_height
                            ),
                            payment = it.makePayment(),
                            title = it.title,
                            preface = it.makePreface(),
                            articleUrl = it.sugotoku_url,
                            blocks = it.makeBlocks(),
                            relatedImages = it.makeImages(),
                            postedTime = it.start_at * 1000,
                            closeTime = it.end_at * 1000,
                            pickup = MediaArticle.Pickup(
                                    title = pickupItem.title,
                                    image = MediaArticle.ImageInfo(
                                            url = pickupItem.image_url,
                                            width = pickupItem.image_width,
                                            height = pickupItem.image_height
                                    )
                            )
                    ))
                }
            }
            // Empty when result or its pickup array is null.
            return pickups
        }

        /**
         * Maps every list entry to a MediaArticle with pickup set to null, which lets callers tell
         * plain articles from pickups. No entry is skipped and the JSON order is kept.
         */
        private fun makeArticles(): List<MediaArticle> {
            val articles: MutableList<MediaArticle> = mutableListOf()
            result?.list?.forEach {article ->
                articles.add(MediaArticle(
                        articleId = article.news_id,
                        image = MediaArticle.ImageInfo(
                                url = article.image_url,
                                width = article.image_width,
                                height = article.image_height
                        ),
                        thumbnail = MediaArticle.ImageInfo(
                                url = article.s_image_url,
                                width = article.s_image_width,
                                height = article.s_image_height
                        ),
                        payment = article.makePayment(),
                        title = article.title,
                        preface = article.makePreface(),
                        articleUrl = article.sugotoku_url,
                        blocks = article.makeBlocks(),
                        relatedImages = article.makeImages(),
                        postedTime = article.start_at * 1000,
                        closeTime = article.end_at * 1000,
                        pickup = null
                ))
            }
            return articles
        }

        /**
         * Builds new lists on every call, so calling it twice gives equal but separate Holders.
         * Pickups and articles are converted independently, so the same news_id can appear in both
         * lists.
         */
        fun toArticleHolder(): MediaArticle.Holder =
                MediaArticle.Holder(
                        pickups = makePickups(),
                        articles = makeArticles()
                )

        /**
         * Both arrays are optional. A missing array leaves its field null, and the make methods
         * then give an empty list.
         */
        class Result {

            @SerializedName("pickup")
            var pickup: List<Pickup>? = null
                private set
            @SerializedName("list")
            var list: List<Article>? = null
                private set
        }

        /**
         * One banner entry. Only title, the image fields and news are read by makePickups; the
         * rest are parsed but unused by the code here.
         */
        class Pickup {

            @SerializedName("title")
            var title: String = ""
            @SerializedName("image_url")
            var image_url: String = ""
            @SerializedName("image_width")
            var image_width: Int = 0
            @SerializedName("image_height")
            var image_height: Int = 0
            @SerializedName("is_pr")
            var is_pr: Int = 0
            /**
             * Nullable so that a banner without an article can be parsed and then skipped by
             * makePickups.
             */
            @SerializedName("news")
            var news: Article? = null
                private set
            @SerializedName("priority")
            var priority: Int = 0
            @SerializedName("start_at")
            var start_at: Long = 0
            @SerializedName("end_at")
            var end_at: Long = 0
        }

        /**
         * Article as it appears in both the pickup news object and the list array. Private fields
         * are reached only through the make methods, which convert them into MediaArticle parts.
         */
        class Article {

            @SerializedName("news_id")
            var news_id: Long = 0
            @SerializedName("image_url")
            var image_url: String = ""
            @SerializedName("image_width")
            var image_width: Int = 0
            @SerializedName("image_height")
            var image_height: Int = 0
            @SerializedName("s_image_url")
            var s_image_url: String = ""
            @SerializedName("s_image_width")
            var s_image_width: Int = 0
            @SerializedName("s_image_height")
            var s_image_height: Int = 0
            /**
             * Defaults to 2, so an article whose JSON omits payment_type is treated as charge by
             * makePayment, not as free.
             */
            @SerializedName("payment_type")
            private var payment_type: Int = 2
            @SerializedName("title")
            var title: String = ""
            @SerializedName("preface")
            private var preface: String = ""
            @SerializedName("app_preface")
            private var app_preface: String = ""
            @SerializedName("sugotoku_url")
            var sugotoku_url: String = ""
            /**
             * Null when the JSON has no blocks array. makeBlocks then returns an empty list.
             */
            @SerializedName("blocks")
            private var blocks: List<InnerBlock>? = null
            @SerializedName("related_images")
            private var related_images: List<RelatedImage>? = null
            @SerializedName("start_at")
            var start_at: Long = 0
            @SerializedName("end_at")
            var end_at: Long = 0
            @SerializedName("preview_period")
            private var preview_period: Long = 0
            @SerializedName("freeview_period")
            private var freeview_period: Long = 0
            @SerializedName("point")
            private var point: Int = 0
            @SerializedName("paid")
            private var paid: Int = 0

            /**
             * 0 maps to limited and 2 to charge; any other value, such as 1 or -1, falls to free.
             * Periods are multiplied by 1000 like the times, so preview_period 30 gives previewPeriod
             * 30000. paid is true only for paid of 1 or more.
             */
            fun makePayment(): MediaArticle.Payment = when (payment_type) {
                0 -> MediaArticle.Payment.limited(
                        previewPeriod = preview_period * 1000,
                        freePeriod = freeview_period * 1000,
                        point = point,
                        paid = paid > 0
                )
                2 -> MediaArticle.Payment.charge(
                        previewPeriod = preview_period * 1000,
                        point = point,
                        paid = paid > 0
                )
                else -> MediaArticle.Payment.free(
                        previewPeriod = preview_period * 1000
                )
            }

            /**
             * Passes preface and app_preface through unchanged, in that order, leaving the choice
             * between them to MediaArticle.Preface.
             */
            fun makePreface() = MediaArticle.Preface(preface, app_preface)

            /**
             * Keeps the blocks in JSON order. The number field of each block is not used to sort
             * them.
             */
            fun makeBlocks(): List<MediaArticle.Block> {
                val blocks: MutableList<MediaArticle.Block> = mutableListOf()
                this.blocks?.forEach { blocks.add(it.getBlock()) }
                return blocks
            }

            /**
             * One RelatedImage per entry in JSON order; the result is empty when related_images is
             * absent.
             */
            fun makeImages(): List<MediaArticle.RelatedImage> {
                val images: MutableList<MediaArticle.RelatedImage> = mutableListOf()
                related_images?.forEach { imageItem ->
                    images.add(MediaArticle.RelatedImage(
                            imageUrl = imageItem.image_url,
                            width = imageItem.image_width,
                            height = imageItem.image_height
                    ))
                }
                return images
            }
        }

        /**
         * A body block of an article. number is parsed but not read by getBlock.
         */
        class InnerBlock {

            @SerializedName("number")
            var number: Int = 0
            @SerializedName("title")
            private var title: String = ""
            @SerializedName("body")
            private var body: String = ""
            @SerializedName("image_width")
            private var image_width: Int = 0
            @SerializedName("image_height")
            private var image_height: Int = 0
            @SerializedName("image_url")
            private var image_url: String = ""
            @SerializedName("image_description")
            private var image_description: String = ""

            /**
             * Always builds an ImageInfo, so a block with no image gets one with an empty url and
             * width and height 0.
             */
            fun getBlock() = MediaArticle.Block(
                    title = title,
                    body = body,
                    image = MediaArticle.ImageInfo(
                            url = image_url,
                            width = image_width,
                            height = image_height
                    ),
                    imageDescription = image_description)
        }

        /**
         * Only copied into MediaArticle.RelatedImage by makeImages, with image_url renamed to
         * imageUrl.
         */
        class RelatedImage {

            @SerializedName("image_url")
            var image_url: String = ""
            @SerializedName("image_width")
            var image_width: Int = 0
            @SerializedName("image_height")
            var image_height: Int = 0
        }
    }


    /**
     * Response for a single article. Here "Result" is the article itself rather than a wrapper
     * with arrays.
     */
    class MediaArticleArticle : Responses.Response() {

        companion object {
            /**
             * Same parsing as MediaArticleList.fromJson: defaults fill fields missing from the
             * JSON, and malformed input throws.
             */
            fun fromJson(json: String): MediaArticleArticle
                    = Gson().fromJson(json, MediaArticleArticle::class.java)
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Null only when Result is absent. Otherwise it uses the same mapping as makeArticles with
         * pickup null, so end_at 1600000000 becomes closeTime 1600000000000.
         */
        fun getArticle(): MediaArticle? = result?.let {
            MediaArticle(
                    articleId = it.news_id,
                    image = MediaArticle.ImageInfo(
                            url = it.image_url,
                            width = it.image_width,
                            height = it.image_height
                    ),
                    thumbnail = MediaArticle.ImageInfo(
                            url = it.s_image_url,
                            width = it.s_image_width,
                            height = it.s_image_height
                    ),
                    payment = it.makePayment(),
                    title = it.title,
                    preface = it.makePreface(),
                    articleUrl = it.sugotoku_url,
                    blocks = it.makeBlocks(),
                    relatedImages = it.makeImages(),
                    postedTime = it.start_at * 1000,
                    closeTime = it.end_at * 1000,
                    pickup = null
            )
        }

        /**
         * Field for field the same as MediaArticleList.Article, including the payment_type default
         * of 2. Changes to one should be mirrored in the other so that list and detail views
         * agree.
         */
        class Result {

            @SerializedName("news_id")
            var news_id: Long = 0
            @SerializedName("image_url")
            var image_url: String = ""
            @SerializedName("image_width")
            var image_width: Int = 0
            @SerializedName("image_height")
            var image_height: Int = 0
            @SerializedName("s_image_url")
            var s_image_url: String = ""
            @SerializedName("s_image_width")
            var s_image_width: Int = 0
            @SerializedName("s_image_height")
            var s_image_height: Int = 0
            @SerializedName("payment_type")
            private var payment_type: Int = 2
            @SerializedName("title")
            var title: String = ""
            @SerializedName("preface")
            private var preface: String = ""
            @SerializedName("app_preface")
            private var app_preface: String = ""
            @SerializedName("sugotoku_url")
            var sugotoku_url: String = ""
            @SerializedName("blocks")
            private var blocks: List<InnerBlock>? = null
            @SerializedName("related_images")
            private var related_images: List<RelatedImage>? = null
            @SerializedName("start_at")
            var start_at: Long = 0
            @SerializedName("end_at")
            var end_at: Long = 0
            @SerializedName("preview_period")
            private var preview_period: Long = 0
            @SerializedName("freeview_period")
            private var freeview_period: Long = 0
            @SerializedName("point")
            private var point: Int = 0
            @SerializedName("paid")
            private var paid: Int = 0

            /**
             * Same mapping as Article.makePayment. For example, payment_type 0 with
             * freeview_period 60 gives freePeriod 60000. charge ignores freeview_period, and free
             * drops point and paid entirely.
             */
            fun makePayment(): MediaArticle.Payment = when (payment_type) {
                0 -> MediaArticle.Payment.limited(
                        previewPeriod = preview_period * 1000,
                        freePeriod = freeview_period * 1000,
                        point = point,
                        paid = paid > 0
                )
                2 -> MediaArticle.Payment.charge(
                        previewPeriod = preview_period * 1000,
                        point = point,
                        paid = paid > 0
                )
                else -> MediaArticle.Payment.free(
                        previewPeriod = preview_period * 1000
                )
            }

            /**
             * Hands both preface texts to MediaArticle.Preface without choosing between them.
             */
            fun makePreface() = MediaArticle.Preface(preface, app_preface)

            /**
             * Converts blocks in JSON order through InnerBlock.getBlock and gives an empty list
             * when none are present.
             */
            fun makeBlocks(): List<MediaArticle.Block> {
                val blocks: MutableList<MediaArticle.Block> = mutableListOf()
                this.blocks?.forEach { blocks.add(it.getBlock()) }
                return blocks
            }

            /**
             * Keeps JSON order and gives an empty list when related_images is absent.
             */
            fun makeImages(): List<MediaArticle.RelatedImage> {
                val images: MutableList<MediaArticle.RelatedImage> = mutableListOf()
                related_images?.forEach { imageItem ->
                    images.add(MediaArticle.RelatedImage(
                            imageUrl = imageItem.image_url,
                            width = imageItem.image_width,
                            height = imageItem.image_height
                    ))
                }
                return images
            }
        }

        /**
         * Duplicate of MediaArticleList.InnerBlock. Its getBlock likewise always creates an
         * ImageInfo, even for a block without an image.
         */
        class InnerBlock {

            @SerializedName("number")
            var number: Int = 0
            @SerializedName("title")
            private var title: String = ""
            @SerializedName("body")
            private var body: String = ""
            @SerializedName("image_width")
            private var image_width: Int = 0
            @SerializedName("image_height")
            private var image_height: Int = 0
            @SerializedName("image_url")
            private var image_url: String = ""
            @SerializedName("image_description")
            private var image_description: String = ""

            fun getBlock() = MediaArticle.Block(
                    title = title,
                    body = body,
                    image = MediaArticle.ImageInfo(
                            url = image_url,
                            width = image_width,
                            height = image_height
                    ),
                    imageDescription = image_description)
        }

        /**
         * Read only by Result.makeImages.
         */
        class RelatedImage {

            @SerializedName("image_url")
            var image_url: String = ""
            @SerializedName("image_width")
            var image_width: Int = 0
            @SerializedName("image_height")
            var image_height: Int = 0
        }
    }
}
