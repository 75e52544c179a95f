/*
 * Moves a MediaArticle.RelatedImage across an Android Parcel. The article wrapper calls this once
 * per element of its relatedImages list. write emits an identity int and then imageUrl, width and
 * height. read takes the same sequence and injects the values by field name into an instance built
 * by the private no-argument constructor. Both sides depend on the shared IdentityCollection to
 * turn repeated instances into back-references.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$RelatedImage$$Parcelable`(private var relatedImage: MediaArticle.RelatedImage?) : Parcelable, ParcelWrapper<MediaArticle.RelatedImage> {
    companion object {
        /**
         * Android uses this to rebuild the wrapper, starting a fresh identity session.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$RelatedImage$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$RelatedImage$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$RelatedImage$$Parcelable` =
                            `MediaArticle$RelatedImage$$Parcelable`(read(source, IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$RelatedImage$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.RelatedImage?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // If this instance is already in the session, for example listed twice, only its id is
            // written.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)

            outParcel.writeInt(id)

            // The order matches declaration order (imageUrl, width, height), and read must follow
            // it.
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.RelatedImage::class.java, input, "imageUrl"))
            outParcel.writeInt(InjectionUtil.getField(Int::class.java, MediaArticle.RelatedImage::class.java, input, "width"))
            outParcel.writeInt(InjectionUtil.getField(Int::class.java, MediaArticle.RelatedImage::class.java, input, "height"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.RelatedImage? {
            val existingId = inParcel.readInt()
            // The id resolves either to an image read earlier in this parcel or to a new one.
            if (identity.containsKey(existingId)) {
                if (identity.isReserved(existingId))
                    // A reserved id belongs to an object not yet finished, so reading cannot
                    // continue.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.RelatedImage?
            }

            // Reserving before the fields are read keeps ids in step with the writer's numbering.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.RelatedImage::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __imageUrl = inParcel.readString()
            InjectionUtil.setField(MediaArticle.RelatedImage::class.java, sup, "imageUrl", __imageUrl)
            val __width = inParcel.readInt()
            InjectionUtil.setField(MediaArticle.RelatedImage::class.java, sup, "width", __width)
            val __height = inParcel.readInt()
            InjectionUtil.setField(MediaArticle.RelatedImage::class.java, sup, "height", __height)
            // Maps the id read from the parcel to the finished instance for later references.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    override fun getParcel() = relatedImage

    /**
     * Each top-level write starts its own identity session, so ids are local to one parcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = write(relatedImage, out, flags, IdentityCollection())
}
