/*
 * Moves a single Comment through an Android Parcel using Parceler's identity tracking. write emits
 * an id and then every field in a fixed order. read consumes the same order and sets each field
 * reflectively on a blank instance. The nested Poster is delegated to the Poster wrapper with the
 * shared identity map, so posters repeated across comments are stored once. The CommentHolder
 * wrapper calls these companion methods directly for each list element.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `CommunityThread$Comment$$Parcelable`(private val comment: CommunityThread.Comment?) : Parcelable, ParcelWrapper<CommunityThread.Comment> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Direct use of the wrapper starts its own identity map. Inside a holder, the holder's map
        // is passed in instead.
        `CommunityThread$Comment$$Parcelable`.write(comment, dest, flags, IdentityCollection())
    }

    override fun getParcel(): CommunityThread.Comment? {
        return comment
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`CommunityThread$Comment$$Parcelable`> = object : Parcelable.Creator<`CommunityThread$Comment$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel): `CommunityThread$Comment$$Parcelable` {
                return `CommunityThread$Comment$$Parcelable`(`CommunityThread$Comment$$Parcelable`.read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`CommunityThread$Comment$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun write(comment: CommunityThread.Comment?, dest: Parcel, flags: Int, identity: IdentityCollection?) {
            // A key of -1 means the instance is new to this payload. Any other key is written
            // alone as a back-reference, and none of the fields follow.
            val identityKey = identity!!.getKey(comment)
            if (identityKey != -1) {
                dest.writeInt(identityKey)
            } else {
                val `__nextId` = identity.put(comment)
                dest.writeInt(`__nextId`)
                // This field order, not the constructor order, is the wire format. Moving any line
                // here requires the same move in read, or every later value is misread.
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.Comment::class.java, comment, "threadId"))
                // Booleans are written as 1 or 0 ints. The reader treats only 1 as true, so any
                // other int becomes false.
                dest.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, CommunityThread.Comment::class.java, comment, "isDeletable")) 1 else 0)
                dest.writeInt(InjectionUtil.getField(java.lang.Integer.TYPE, CommunityThread.Comment::class.java, comment, "replyCount"))
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.Comment::class.java, comment, "supporterNo"))
                dest.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, CommunityThread.Comment::class.java, comment, "isMyComment")) 1 else 0)
                dest.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, CommunityThread.Comment::class.java, comment, "isLiked")) 1 else 0)
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.Comment::class.java, comment, "commentId"))
                // writeString accepts a null string, and readString returns it as null again.
                dest.writeString(InjectionUtil.getField(String::class.java, CommunityThread.Comment::class.java, comment, "comment"))
                dest.writeInt(InjectionUtil.getField(java.lang.Integer.TYPE, CommunityThread.Comment::class.java, comment, "likeCount"))
                // The poster is written inline at this position. If the same Poster object was
                // already written earlier in the payload, only its id appears here.
                `CommunityThread$Poster$$Parcelable`.write(InjectionUtil.getField(CommunityThread.Poster::class.java, CommunityThread.Comment::class.java, comment, "poster"), dest, flags, identity)
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.Comment::class.java, comment, "parentId"))
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.Comment::class.java, comment, "createAt"))
            }
        }

        @JvmStatic fun read(source: Parcel, identity: IdentityCollection?): CommunityThread.Comment? {
            val __id = source.readInt()
            // An id already in the map returns the earlier instance. A merely reserved id throws
            // ParcelerRuntimeException rather than returning a partly filled comment.
            if (identity!!.containsKey(__id)) {
                if (identity.isReserved(__id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identity.get(__id) as CommunityThread.Comment?
                }
            } else {
                val __reservedId = identity.reserve()
                // The private no-argument Comment constructor supplies placeholder values, which
                // the setField calls below replace in wire order.
                val comment = InjectionUtil.callConstructor(CommunityThread.Comment::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as CommunityThread.Comment?
                identity.put(__reservedId, comment)
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "threadId", source.readLong())
                // Each read mirrors the matching write line exactly, for example the second value
                // is the isDeletable int, then the replyCount int.
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "isDeletable", source.readInt() == 1)
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "replyCount", source.readInt())
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "supporterNo", source.readLong())
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "isMyComment", source.readInt() == 1)
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "isLiked", source.readInt() == 1)
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "commentId", source.readLong())
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "comment", source.readString())
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "likeCount", source.readInt())
                // The shared identity map is passed down so a poster already read in this payload
                // comes back as the same object.
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "poster", `CommunityThread$Poster$$Parcelable`.read(source, identity))
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "parentId", source.readLong())
                InjectionUtil.setField(CommunityThread.Comment::class.java, comment, "createAt", source.readLong())
                // This registers the finished comment under its wire id for later back-references
                // in the same payload.
                identity.put(__id, comment)
                return comment
            }
        }
    }
}
