/*
 * Moves a MediaArticle.Block across an Android Parcel. write emits an identity int, then the
 * block's fields, and nests the image through the ImageInfo wrapper using the same
 * IdentityCollection. read consumes the same sequence and rebuilds the block through its private
 * no-argument constructor and name-based field injection. Both sides must keep the order image,
 * imageDescription, title, body in step.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$Block$$Parcelable`(private var block: MediaArticle.Block?) : Parcelable, ParcelWrapper<MediaArticle.Block> {
    companion object {
        /**
         * Android calls this to rebuild the wrapper, and each call starts a fresh
         * IdentityCollection for that parcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$Block$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$Block$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$Block$$Parcelable` =
                            `MediaArticle$Block$$Parcelable`(read(source, org.parceler.IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$Block$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.Block?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // An object already written in this session is emitted only as its id. The reader
            // resolves that back-reference from its own collection.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // Fields are looked up by name string, so renaming a Block property breaks both write
            // and read.
            `MediaArticle$ImageInfo$$Parcelable`.write(InjectionUtil.getField(MediaArticle.ImageInfo::class.java, MediaArticle.Block::class.java, input, "image"), outParcel, flags, identity)
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Block::class.java, input, "imageDescription"))
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Block::class.java, input, "title"))
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Block::class.java, input, "body"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.Block? {
            val existingId = inParcel.readInt()
            // A reserved id means that object is still being built, so resolving it would close a
            // cycle; reading stops with an exception instead.
            if (identity.containsKey(existingId)) {
                if (identity.isReserved(existingId))
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.Block?
            }

            // The empty instance is reserved and stored before its fields are read, so nested
            // reads can refer back to it.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.Block::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __image = `MediaArticle$ImageInfo$$Parcelable`.read(inParcel, identity)
            InjectionUtil.setField(MediaArticle.Block::class.java, sup, "image", __image)
            val __imageDescription = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Block::class.java, sup, "imageDescription", __imageDescription)
            val __title = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Block::class.java, sup, "title", __title)
            val __body = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Block::class.java, sup, "body", __body)
            // Registers the finished block under the id read from the parcel, so later
            // back-references carrying that id resolve to it.
            identity.put(existingId, sup)
            return sup
        }
    }

    /**
     * Returning 0 declares no special contents such as file descriptors.
     */
    override fun describeContents() = 0

    override fun getParcel() = block

    override fun writeToParcel(out: Parcel, flags: Int) = write(block, out, flags, IdentityCollection())
}
