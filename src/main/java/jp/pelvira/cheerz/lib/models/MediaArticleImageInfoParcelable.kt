/*
 * Moves a MediaArticle.ImageInfo across an Android Parcel. The other wrappers call its write and
 * read for every nested image. write records the instance in the shared IdentityCollection and
 * emits its id followed by three fields. read either resolves that id to an instance already built
 * or creates one through the private no-argument constructor and injects each field by name.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$ImageInfo$$Parcelable`(private val imageInfo: MediaArticle.ImageInfo?) : Parcelable, ParcelWrapper<MediaArticle.ImageInfo> {
    companion object {
        /**
         * The parcel system uses this to rebuild a standalone wrapper, starting its own identity
         * session.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$ImageInfo$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$ImageInfo$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$ImageInfo$$Parcelable` =
                            `MediaArticle$ImageInfo$$Parcelable`(read(source, IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$ImageInfo$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.ImageInfo?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // If this exact instance was already written, for example the same object used as both
            // image and thumbnail, only its id goes out.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // The order is width, url, height, not declaration order, and read must consume the
            // fields in exactly this order.
            outParcel.writeInt(InjectionUtil.getField(Int::class.java, MediaArticle.ImageInfo::class.java, input, "width"))
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.ImageInfo::class.java, input, "url"))
            outParcel.writeInt(InjectionUtil.getField(Int::class.java, MediaArticle.ImageInfo::class.java, input, "height"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.ImageInfo? {
            val existingId = inParcel.readInt()
            // An id that is still reserved points at an object under construction, which is a
            // loop, so reading aborts.
            if (identity.containsKey(existingId)) {
                if (identity.isReserved(existingId))
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.ImageInfo?
            }

            // Stores the blank instance under a fresh reservation before any field is read.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.ImageInfo::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __width = inParcel.readInt()
            InjectionUtil.setField(MediaArticle.ImageInfo::class.java, sup, "width", __width)
            val __url = inParcel.readString()
            InjectionUtil.setField(MediaArticle.ImageInfo::class.java, sup, "url", __url)
            val __height = inParcel.readInt()
            InjectionUtil.setField(MediaArticle.ImageInfo::class.java, sup, "height", __height)
            // Maps the id read from the parcel to the built instance for any later back-reference.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    /**
     * Returns whatever instance the wrapper holds, including a null one.
     */
    override fun getParcel() = imageInfo

    override fun writeToParcel(out: Parcel, flags: Int) = write(imageInfo, out, flags, IdentityCollection())
}
