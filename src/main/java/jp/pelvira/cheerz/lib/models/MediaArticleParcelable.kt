/*
 * Moves a whole MediaArticle across an Android Parcel by writing an identity int and then each
 * field in a fixed order. Nested images, preface, blocks, related images, pickup and payment are
 * delegated to their own wrappers, all sharing one IdentityCollection, so an instance referenced
 * twice is written once and read back as one object. read mirrors write step for step and fills a
 * blank article made by MediaArticle's private no-argument constructor. Any change to field order,
 * names or list encoding must be made on both sides at once.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$$Parcelable`(private var mediaArticle: MediaArticle?) : Parcelable, ParcelWrapper<MediaArticle> {
    companion object {
        /**
         * Android uses this CREATOR to rebuild the wrapper, reading with a fresh identity session.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$$Parcelable` =
                            `MediaArticle$$Parcelable`(read(source, org.parceler.IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // An article already written in this session becomes a bare id, and the reader returns
            // the instance it built earlier.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // Each nested object passes along the same identity, so if image and thumbnail are the
            // same ImageInfo, the second write is just an id.
            `MediaArticle$ImageInfo$$Parcelable`.write(InjectionUtil.getField(MediaArticle.ImageInfo::class.java, MediaArticle::class.java, input, "image"), outParcel, flags, identity)
            `MediaArticle$Preface$$Parcelable`.write(InjectionUtil.getField(MediaArticle.Preface::class.java, MediaArticle::class.java, input, "preface"), outParcel, flags, identity)
            `MediaArticle$ImageInfo$$Parcelable`.write(InjectionUtil.getField(MediaArticle.ImageInfo::class.java, MediaArticle::class.java, input, "thumbnail"), outParcel, flags, identity)
            // A list is written as -1 for null, or as its size followed by each element; three
            // blocks give 3 and then three block records, and an empty list gives only 0.
            val blocks = InjectionUtil.getField(InjectionUtil.GenericType<List<MediaArticle.Block>>(), MediaArticle::class.java, input, "blocks")
            if (blocks == null) {
                outParcel.writeInt(-1)
            } else {
                outParcel.writeInt(blocks.size)
                for (block in blocks) {
                    `MediaArticle$Block$$Parcelable`.write(block, outParcel, flags, identity)
                }
            }
            val relatedImages = InjectionUtil.getField(InjectionUtil.GenericType<List<MediaArticle.RelatedImage>>(), MediaArticle::class.java, input, "relatedImages")
            if (relatedImages == null) {
                outParcel.writeInt(-1)
            } else {
                outParcel.writeInt(relatedImages.size)
                for (relatedImage in relatedImages) {
                    `MediaArticle$RelatedImage$$Parcelable`.write(relatedImage, outParcel, flags, identity)
                }
            }
            // The longs go in the order postedTime, articleId, closeTime, which the reader repeats
            // exactly.
            outParcel.writeLong(InjectionUtil.getField(Long::class.java, MediaArticle::class.java, input, "postedTime"))
            outParcel.writeLong(InjectionUtil.getField(Long::class.java, MediaArticle::class.java, input, "articleId"))
            outParcel.writeLong(InjectionUtil.getField(Long::class.java, MediaArticle::class.java, input, "closeTime"))
            // Pickup is written before payment, then the two strings follow.
            `MediaArticle$Pickup$$Parcelable`.write(InjectionUtil.getField(MediaArticle.Pickup::class.java, MediaArticle::class.java, input, "pickup"), outParcel, flags, identity)
            `MediaArticle$Payment$$Parcelable`.write(InjectionUtil.getField(MediaArticle.Payment::class.java, MediaArticle::class.java, input, "payment"), outParcel, flags, identity)
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle::class.java, input, "title"))
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle::class.java, input, "articleUrl"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle? {
            // This id is either a back-reference to something already read or the id of a new
            // article.
            val existingId = inParcel.readInt()
            if (identity.containsKey(existingId)) {
                // A reserved id marks an article still being filled in, so returning it would
                // expose a half-built cycle; an exception is thrown instead.
                if (identity.isReserved(existingId))
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle?
            }

            // Reserving first means nested reads that refer back to this article find it in the
            // collection.
            val newId = identity.reserve()
            // Relies on MediaArticle's private no-argument constructor; its placeholder values are
            // overwritten below.
            val sup = InjectionUtil.callConstructor(MediaArticle::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __image = `MediaArticle$ImageInfo$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle::class.java, sup, "image", __image)
            val __preface = `MediaArticle$Preface$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle::class.java, sup, "preface", __preface)
            val __thumbnail = `MediaArticle$ImageInfo$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle::class.java, sup, "thumbnail", __thumbnail)
            // A negative count leaves the list null, and a count of 0 gives an empty ArrayList.
            val _numItems1 = inParcel.readInt()
            var __blocks: ArrayList<MediaArticle.Block?>? = null
            if (_numItems1 >= 0) {
                __blocks = ArrayList<MediaArticle.Block?>(_numItems1)
                // With a count of 0 the range 0..-1 is empty, so no element is read.
                for (_i1 in 0..(_numItems1 - 1)) {
                    val _item1 = `MediaArticle$Block$$Parcelable`.read(inParcel, identity)
                    __blocks.add(_item1)
                }
            }
            InjectionUtil.setField(MediaArticle::class.java, sup, "blocks", __blocks)
            val _numItems2 = inParcel.readInt()
            var __relatedImages: ArrayList<MediaArticle.RelatedImage?>? = null
            if (_numItems2 >= 0) {
                __relatedImages = ArrayList<MediaArticle.RelatedImage?>(_numItems2)
                for (_i2 in 0..(_numItems2 - 1)) {
                    val _item2 = `MediaArticle$RelatedImage$$Parcelable`.read(inParcel, identity)
                    __relatedImages.add(_item2)
                }
            }
            InjectionUtil.setField(MediaArticle::class.java, sup, "relatedImages", __relatedImages)
            val __postedTime = inParcel.readLong()
            InjectionUtil.setField(MediaArticle::class.java, sup, "postedTime", __postedTime)
            val __articleId = inParcel.readLong()
            InjectionUtil.setField(MediaArticle::class.java, sup, "articleId", __articleId)
            val __closeTime = inParcel.readLong()
            InjectionUtil.setField(MediaArticle::class.java, sup, "closeTime", __closeTime)
            val __pickup = `MediaArticle$Pickup$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle::class.java, sup, "pickup", __pickup)
            // Payment is read after pickup to match the write order.
            val __payment = `MediaArticle$Payment$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle::class.java, sup, "payment", __payment)
            val __title = inParcel.readString()
            InjectionUtil.setField(MediaArticle::class.java, sup, "title", __title)
            val __articleUrl = inParcel.readString()
            InjectionUtil.setField(MediaArticle::class.java, sup, "articleUrl", __articleUrl)
            // Records the finished article under the parcel's id for later back-references.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    override fun getParcel() = mediaArticle

    /**
     * Every top-level write begins a new identity session, so ids do not carry across parcels.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = write(mediaArticle, out, flags, IdentityCollection())
}
