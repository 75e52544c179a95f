/*
 * Moves a MediaArticle.Pickup across an Android Parcel. write emits an identity int, hands the
 * image to the ImageInfo wrapper with the same IdentityCollection, and then writes the title. read
 * consumes the id, the image and the title in that order and injects them into an instance made by
 * Pickup's private no-argument constructor.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$Pickup$$Parcelable`(private var pickup: MediaArticle.Pickup?) : Parcelable, ParcelWrapper<MediaArticle.Pickup> {
    companion object {
        /**
         * Android uses this to recreate a standalone Pickup wrapper with its own identity session.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$Pickup$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$Pickup$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$Pickup$$Parcelable` =
                            `MediaArticle$Pickup$$Parcelable`(read(source, IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$Pickup$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.Pickup?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // A Pickup already written in this session is sent only as its id.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // The image comes first and may itself be a back-reference if that ImageInfo appeared
            // earlier in the same parcel.
            `MediaArticle$ImageInfo$$Parcelable`.write(InjectionUtil.getField(MediaArticle.ImageInfo::class.java, MediaArticle.Pickup::class.java, input, "image"), outParcel, flags, identity)
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Pickup::class.java, input, "title"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.Pickup? {
            val existingId = inParcel.readInt()
            // This id is either a reference to a Pickup already built or the start of a new one.
            if (identity.containsKey(existingId)) {
                if (identity.isReserved(existingId))
                    // A reserved id would be a Pickup still under construction, so the read
                    // aborts.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.Pickup?
            }

            // Stores the blank Pickup before reading, so nested references can find it.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.Pickup::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __image = `MediaArticle$ImageInfo$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle.Pickup::class.java, sup, "image", __image)
            val __title = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Pickup::class.java, sup, "title", __title)
            // Makes the finished Pickup available under the parcel's id.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    /**
     * Returns the held Pickup, which may be null.
     */
    override fun getParcel() = pickup

    override fun writeToParcel(out: Parcel, flags: Int) = write(pickup, out, flags, IdentityCollection())
}
