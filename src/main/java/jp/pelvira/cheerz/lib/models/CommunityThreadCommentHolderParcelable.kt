/*
 * Wraps a CommentHolder so it can travel through an Android Parcel. writeToParcel and CREATOR each
 * start a fresh IdentityCollection, and the companion write and read walk the holder's fields in a
 * fixed order. The comment list is handed to the Comment wrapper, which in turn hands each poster
 * to the Poster wrapper. All of them share one identity map, so an object reachable twice is
 * stored once and restored as one shared instance. Reading must consume exactly the sequence that
 * write produced.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `CommunityThread$CommentHolder$$Parcelable`(private val commentHolder: CommunityThread.CommentHolder?) : Parcelable, ParcelWrapper<CommunityThread.CommentHolder> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A new identity map per top-level write means ids only have meaning inside this one
        // Parcel payload.
        `CommunityThread$CommentHolder$$Parcelable`.write(commentHolder, dest, flags, IdentityCollection())
    }

    /**
     * Hands the wrapped holder back to callers that unwrap through ParcelWrapper. It may be null
     * if a null holder was wrapped or read.
     */
    override fun getParcel(): CommunityThread.CommentHolder? {
        return commentHolder
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`CommunityThread$CommentHolder$$Parcelable`> = object : Parcelable.Creator<`CommunityThread$CommentHolder$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel): `CommunityThread$CommentHolder$$Parcelable` {
                return `CommunityThread$CommentHolder$$Parcelable`(`CommunityThread$CommentHolder$$Parcelable`.read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`CommunityThread$CommentHolder$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun write(commentHolder: CommunityThread.CommentHolder?, dest: Parcel, flags: Int, identity: IdentityCollection?) {
            // A key other than -1 means this exact instance was already written in this payload,
            // so only its id goes out. The reader then returns the instance it built earlier.
            // identity must not be null.
            val identityKey = identity!!.getKey(commentHolder)
            if (identityKey != -1) {
                dest.writeInt(identityKey)
            } else {
                val `__nextId` = identity.put(commentHolder)
                dest.writeInt(`__nextId`)
                dest.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, CommunityThread.CommentHolder::class.java, commentHolder, "threadId"))
                // A null list is written as size -1 and no elements. An empty list is written as
                // size 0, and the reader turns it into an empty ArrayList rather than null.
                if (InjectionUtil.getField(InjectionUtil.GenericType<MutableList<CommunityThread.Comment>>(), CommunityThread.CommentHolder::class.java, commentHolder, "comments") == null) {
                    dest.writeInt(-1)
                } else {
                    dest.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<MutableList<CommunityThread.Comment>>(), CommunityThread.CommentHolder::class.java, commentHolder, "comments")!!.size)
                    // Each element goes through the same identity map. For a list [a, b, a], the
                    // third entry is written only as a's earlier id.
                    for (comment in InjectionUtil.getField(InjectionUtil.GenericType<MutableList<CommunityThread.Comment>>(), CommunityThread.CommentHolder::class.java, commentHolder, "comments")!!) {
                        `CommunityThread$Comment$$Parcelable`.write(comment, dest, flags, identity)
                    }
                }
                // The Boolean is stored as an int, 1 for true and 0 for false. It comes last, so
                // the reader must take it after the whole list.
                dest.writeInt(if (InjectionUtil.getField(java.lang.Boolean.TYPE, CommunityThread.CommentHolder::class.java, commentHolder, "commentable")) 1 else 0)
            }
        }

        @JvmStatic fun read(source: Parcel, identity: IdentityCollection?): CommunityThread.CommentHolder? {
            val __id = source.readInt()
            // An id seen before either returns the finished instance or, if it is still only
            // reserved, stops with ParcelerRuntimeException instead of returning a half-built
            // object.
            if (identity!!.containsKey(__id)) {
                if (identity.isReserved(__id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identity.get(__id) as CommunityThread.CommentHolder?
                }
            } else {
                // The slot is reserved and filled before any field is read, so nested reads
                // sharing this map can see the holder while it is being populated.
                val __reservedId = identity.reserve()
                val commentHolder = InjectionUtil.callConstructor(CommunityThread.CommentHolder::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as CommunityThread.CommentHolder?
                identity.put(__reservedId, commentHolder)
                InjectionUtil.setField(CommunityThread.CommentHolder::class.java, commentHolder, "threadId", source.readLong())
                val `__comments_size` = source.readInt()
                var `__comments_copy`: MutableList<CommunityThread.Comment?>?
                // A negative size marks a null list
                if (`__comments_size` < 0) {
                    `__comments_copy` = null
                } else {
                    // The size is only used as the initial capacity after the negative check,
                    // since ArrayList rejects a negative capacity.
                    `__comments_copy` = ArrayList(`__comments_size`)

                    for (`__comments_index` in 0 until `__comments_size`) {
                        `__comments_copy`
                        .add(`CommunityThread$Comment$$Parcelable`.read(source, identity))

                    }
                }
                InjectionUtil.setField(CommunityThread.CommentHolder::class.java, commentHolder, "comments", `__comments_copy`)
                InjectionUtil.setField(CommunityThread.CommentHolder::class.java, commentHolder, "commentable", source.readInt() == 1)
                // Registering under the id read from the Parcel lets later back-references in the
                // same payload resolve to this same object.
                identity.put(__id, commentHolder)
                return commentHolder
            }
        }
    }
}
