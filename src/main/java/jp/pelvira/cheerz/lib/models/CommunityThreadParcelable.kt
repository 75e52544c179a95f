/*
 * Carries a CommunityThread through an Android Parcel. write records an identity id and then the
 * thread's flat fields in a fixed order, and read rebuilds a blank thread and sets those fields in
 * the same order. The thread holds no nested models, so the identity map only de-duplicates the
 * thread object itself within one payload. CREATOR and writeToParcel each begin with a fresh
 * identity map.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `CommunityThread$$Parcelable`(private val communityThread: CommunityThread?) : Parcelable, ParcelWrapper<CommunityThread> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Every top-level write starts numbering from a new identity map, matching the fresh map
        // CREATOR uses when reading.
        `CommunityThread$$Parcelable`.write(communityThread, dest, flags, IdentityCollection())
    }

    override fun getParcel(): CommunityThread? {
        return communityThread
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`CommunityThread$$Parcelable`> = object : Parcelable.Creator<`CommunityThread$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel): `CommunityThread$$Parcelable` {
                return `CommunityThread$$Parcelable`(`CommunityThread$$Parcelable`.read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`CommunityThread$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun write(communityThread: CommunityThread?, dest: Parcel, flags: Int, identity: IdentityCollection?) {
            // A key other than -1 means this thread was already written in this payload, so only
            // its id is written and the fields are skipped.
            val identityKey = identity!!.getKey(communityThread)
            if (identityKey != -1) {
                dest.writeInt(identityKey)
            } else {
                val `__nextId` = identity.put(communityThread)
                dest.writeInt(`__nextId`)
                // The wire order is threadId, numComments, supporterName, imageUrl, title,
                // ownerImageUrl, updatedAt. read must follow exactly this sequence of long, int,
                // four strings and a long.
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread::class.java, communityThread, "threadId"))
                dest.writeInt(InjectionUtil.getField(java.lang.Integer.TYPE, CommunityThread::class.java, communityThread, "numComments"))
                // String fields pass through writeString, which also carries a null value, and
                // readString returns it as null.
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread::class.java, communityThread, "supporterName"))
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread::class.java, communityThread, "imageUrl"))
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread::class.java, communityThread, "title"))
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread::class.java, communityThread, "ownerImageUrl"))
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread::class.java, communityThread, "updatedAt"))
            }
        }

        @JvmStatic fun read(source: Parcel, identity: IdentityCollection?): CommunityThread? {
            val __id = source.readInt()
            // A known id returns the earlier thread. An id that is only reserved throws
            // ParcelerRuntimeException.
            if (identity!!.containsKey(__id)) {
                if (identity.isReserved(__id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identity.get(__id) as CommunityThread?
                }
            } else {
                val __reservedId = identity.reserve()
                // The private no-argument constructor gives zero and empty placeholder values,
                // which are then overwritten field by field.
                val communityThread = InjectionUtil.callConstructor(CommunityThread::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as CommunityThread?
                identity.put(__reservedId, communityThread)
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "threadId", source.readLong())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "numComments", source.readInt())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "supporterName", source.readString())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "imageUrl", source.readString())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "title", source.readString())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "ownerImageUrl", source.readString())
                InjectionUtil.setField(CommunityThread::class.java, communityThread, "updatedAt", source.readLong())
                // After all seven fields are set, the thread is stored under its wire id so any
                // later reference in the payload resolves to it.
                identity.put(__id, communityThread)
                return communityThread
            }
        }
    }
}
