/*
 * Writes and restores a Poster through an Android Parcel with Parceler's identity tracking. Beyond
 * its own CREATOR, the Comment wrapper calls the companion write and read with a shared identity
 * map. A poster used by several comments in one payload is therefore written once and later
 * referenced only by id.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `CommunityThread$Poster$$Parcelable`(private val poster: CommunityThread.Poster?) : Parcelable, ParcelWrapper<CommunityThread.Poster> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This standalone path uses its own identity map. When called from the Comment wrapper,
        // the map passed in belongs to the enclosing payload.
        `CommunityThread$Poster$$Parcelable`.write(poster, dest, flags, IdentityCollection())
    }

    override fun getParcel(): CommunityThread.Poster? {
        return poster
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`CommunityThread$Poster$$Parcelable`> = object : Parcelable.Creator<`CommunityThread$Poster$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel): `CommunityThread$Poster$$Parcelable` {
                return `CommunityThread$Poster$$Parcelable`(`CommunityThread$Poster$$Parcelable`.read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`CommunityThread$Poster$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun write(poster: CommunityThread.Poster?, dest: Parcel, flags: Int, identity: IdentityCollection?) {
            // A key other than -1 means this Poster object was already written, so just its id
            // goes out and the reader returns the shared instance.
            val identityKey = identity!!.getKey(poster)
            if (identityKey != -1) {
                dest.writeInt(identityKey)
            } else {
                val `__nextId` = identity.put(poster)
                dest.writeInt(`__nextId`)
                // The order on the wire is imageUrl, name, isArtist, and read must take the values
                // in that same order.
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread.Poster::class.java, poster, "imageUrl"))
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread.Poster::class.java, poster, "name"))
                // isArtist is stored as 1 or 0, and read treats only 1 as true.
                dest.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, CommunityThread.Poster::class.java, poster, "isArtist")) 1 else 0)
            }
        }

        @JvmStatic fun read(source: Parcel, identity: IdentityCollection?): CommunityThread.Poster? {
            val __id = source.readInt()
            // A known id returns the poster built earlier. A merely reserved id throws
            // ParcelerRuntimeException.
            if (identity!!.containsKey(__id)) {
                if (identity.isReserved(__id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identity.get(__id) as CommunityThread.Poster?
                }
            } else {
                val __reservedId = identity.reserve()
                // The private no-argument Poster constructor yields false and empty strings, which
                // are then replaced in wire order.
                val poster = InjectionUtil.callConstructor(CommunityThread.Poster::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as CommunityThread.Poster?
                identity.put(__reservedId, poster)
                InjectionUtil.setField(CommunityThread.Poster::class.java, poster, "imageUrl", source.readString())
                InjectionUtil.setField(CommunityThread.Poster::class.java, poster, "name", source.readString())
                InjectionUtil.setField(CommunityThread.Poster::class.java, poster, "isArtist", source.readInt() == 1)
                // Storing the finished poster under its wire id lets later comments in the same
                // payload share this exact object.
                identity.put(__id, poster)
                return poster
            }
        }
    }
}
