/*
 * Holds one article as parcelable data (images, payment terms, text blocks, related images and an
 * optional pickup) and answers time-based questions about its payment. The private no-argument
 * constructors give the `$$Parcelable` wrapper classes an empty instance to fill field by field.
 * The time checks build on each other: isTrailer marks the preview window, isNew and isFree
 * exclude it, and isVisible combines isFree with payment.paid, which pay() sets.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
data class MediaArticle(
        val articleId: Long,
        val image: ImageInfo,
        val thumbnail: ImageInfo,
        val payment: Payment,
        val title: String,
        val preface: Preface,
        val articleUrl: String,
        val blocks: List<Block>,
        val relatedImages: List<RelatedImage>,
        val postedTime: Long,
        val closeTime: Long,
        val pickup: Pickup?
) {
    /**
     * Chooses which rule isFree applies; the Payment wrapper stores it by constant name, so
     * renaming a constant breaks reading existing parcels.
     */
    enum class PaymentType {Limited, Free, Charge}

    @Parcel
    data class ImageInfo(
            val url: String,
            val width: Int,
            val height: Int
    ) {
        private constructor() : this("", 0, 0)
    }

    @Parcel
    data class Payment(
            val type: PaymentType,
            val previewPeriod: Long,
            val freePeriod: Long,
            val point: Int,
            var paid: Boolean
    ) {
        private constructor() : this(PaymentType.Free, 0, 0, 0, true)

        /**
         * Each factory fixes the type and zeroes the fields that type ignores; free() also marks
         * the payment as paid.
         */
        companion object {
            fun limited(previewPeriod: Long, freePeriod: Long, point: Int, paid: Boolean) =
                    Payment(PaymentType.Limited, previewPeriod, freePeriod, point, paid)
            fun free(previewPeriod: Long) =
                    Payment(PaymentType.Free, previewPeriod, 0, 0, true)
            fun charge(previewPeriod: Long, point: Int, paid: Boolean) =
                    Payment(PaymentType.Charge, previewPeriod, 0, point, paid)
        }
    }

    @Parcel
    data class Preface(val forArticle: String, val forApp: String) {
        private constructor() : this("", "")
    }

    @Parcel
    data class Block(
            val title: String,
            val body: String,
            val image: ImageInfo,
            val imageDescription: String
    ) {
        private constructor() : this("", "", ImageInfo("", 0, 0), "")
    }

    @Parcel
    data class Pickup(val title: String, val image: ImageInfo) {
        private constructor() : this("", ImageInfo("", 0, 0))
    }

    @Parcel
    data class RelatedImage(
            val imageUrl: String,
            val width: Int,
            val height: Int
    ) {
        private constructor() : this("", 0, 0)
    }

    class Holder(val pickups: List<MediaArticle>, val articles: List<MediaArticle>)

    // Empty instance that Parceler creates before filling in the fields
    private constructor() : this(0, ImageInfo("", 0, 0), ImageInfo("", 0, 0), Payment.free(0), "", Preface("", ""),
            "", ArrayList(), ArrayList(), 0, 0, null)

    /**
     * Falls back to the article title when there is no pickup or its title is empty, so a pickup
     * titled "" yields title.
     */
    val pickupTitle: String
        get() = pickup.let {
                    if (it != null && it.title.isNotEmpty()) it.title
                    else title
                }

    /**
     * Uses the same fallback as pickupTitle, keyed on whether the pickup image URL is empty.
     */
    val pickupImage: ImageInfo
        get() = pickup.let {
            if (it != null && it.image.url.isNotEmpty()) it.image
            else image
        }

    /**
     * The bound is inclusive: with postedTime 1000 and previewPeriod 500, every time up to 1500
     * counts as trailer.
     */
    fun isTrailer(time: Long) =
            time <= postedTime + payment.previewPeriod

    /**
     * Covers the day after the preview, since 24*60*60*1000 is 86,400,000. With the numbers above,
     * isNew holds from 1501 through 86,401,500.
     */
    fun isNew(time: Long) =
            !isTrailer(time) &&
                    time <= postedTime + payment.previewPeriod + 24 * 60 * 60 * 1000L

    fun isFree(time: Long) =
            when (payment.type) {
                PaymentType.Free -> !isTrailer(time)
                // Free only between the end of the preview and freePeriod after it; with
                // freePeriod 2000, that is times 1501 to 3500.
                PaymentType.Limited ->
                    !isTrailer(time) &&
                            time <= postedTime + payment.previewPeriod + payment.freePeriod
                PaymentType.Charge -> false
            }

    /**
     * A Charge article becomes visible only after pay(). An article built by free() is already
     * paid.
     */
    fun isVisible(time: Long) = !isTrailer(time) && (payment.paid || isFree(time))

    /**
     * Mutates the Payment object in place, so every article sharing that instance also reads as
     * paid.
     */
    fun pay() { payment.paid = true }
}
