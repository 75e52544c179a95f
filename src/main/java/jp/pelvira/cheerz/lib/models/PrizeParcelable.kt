/*
 * Wraps a Prize as an Android Parcelable through Parceler's ParcelWrapper. It writes and reads the
 * twelve Prize fields in one fixed order that carries no names, so read must follow write exactly.
 * writeToParcel drives write, and CREATOR drives read when the platform rebuilds the wrapper. Both
 * sides pass an IdentityCollection, so an instance already handled in the same pass is sent as its
 * cache index alone.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Prize$$Parcelable`(
    private val prize: Prize?
) : Parcelable, ParcelWrapper<Prize> {

    /**
     * Returns the wrapped Prize, which may be null.
     */
    override fun getParcel(): Prize? = prize

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each top-level write starts with a fresh identity cache.
        write(prize, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @Suppress("unused")
        @JvmField val CREATOR = object : Parcelable.Creator<`Prize$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel?): `Prize$$Parcelable`? {
                // Reading also starts with a fresh cache, which mirrors the one used when writing.
                return `Prize$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<out `Prize$$Parcelable`?> {
                // The platform fills the slots of this array later.
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(prize: Prize?, dest: Parcel, flags: Int, cache: IdentityCollection) {
            // getKey returns -1 when this instance has not been written in this pass. Otherwise
            // only its index goes out, and the reader resolves it from its own cache.
            val cacheIndex = cache.getKey(prize)
            if (cacheIndex != -1) {
                dest.writeInt(cacheIndex)
            } else {
                // put registers the instance and returns its new index. Writing that index before
                // the fields lets read tell a new record from a back-reference.
                dest.writeInt(cache.put(prize))
                dest.writeLong(InjectionUtil.getField(Long::class.java, Prize::class.java, prize, "limitTime") as Long)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "userMessage") as String?)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "posterName") as String?)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "name") as String?)
                // Booleans travel as ints, 1 for true and 0 for false, and read treats only 1 as
                // true.
                dest.writeInt(if (InjectionUtil.getField(Boolean::class.java, Prize::class.java, prize, "isVideo") as Boolean) 1 else 0)
                dest.writeLong(InjectionUtil.getField(Long::class.java, Prize::class.java, prize, "time") as Long)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "userName") as String?)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "jumpUrl") as String?)
                dest.writeInt(if (InjectionUtil.getField(Boolean::class.java, Prize::class.java, prize, "isUnread") as Boolean) 1 else 0)
                dest.writeInt(InjectionUtil.getField(Int::class.java, Prize::class.java, prize, "status") as Int)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "thumbnailUrl") as String?)
                dest.writeString(InjectionUtil.getField(String::class.java, Prize::class.java, prize, "playUrl") as String?)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel?, cache: IdentityCollection): Prize? {
            // The leading int is either an index already seen in this pass or the index of a new
            // record whose fields follow.
            val parcelableId = parcel!!.readInt()
            if (cache.containsKey(parcelableId)) {
                // A slot that is still reserved belongs to an object that is not finished yet, so
                // it cannot be returned.
                if (cache.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                return cache.get(parcelableId) as Prize?
            } else {
                // A slot is reserved, the empty Prize is built through its no-argument
                // constructor, and it is stored under that slot before any field is read.
                val reserve = cache.reserve()
                val item = InjectionUtil.callConstructor(Prize::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any?>(0)) as Prize?
                cache.put(reserve, item!!)
                // Fields are read in the same order that write emits them. Reordering either side
                // would shift every later value into the wrong field.
                InjectionUtil.setField(Prize::class.java, item, "limitTime", parcel.readLong())
                InjectionUtil.setField(Prize::class.java, item, "userMessage", parcel.readString())
                InjectionUtil.setField(Prize::class.java, item, "posterName", parcel.readString())
                InjectionUtil.setField(Prize::class.java, item, "name", parcel.readString())
                val isVideo = parcel.readInt() == 1
                InjectionUtil.setField(Prize::class.java, item, "isVideo", isVideo)
                InjectionUtil.setField(Prize::class.java, item, "time", parcel.readLong())
                InjectionUtil.setField(Prize::class.java, item, "userName", parcel.readString())
                InjectionUtil.setField(Prize::class.java, item, "jumpUrl", parcel.readString())
                val isUnread = parcel.readInt() == 1
                InjectionUtil.setField(Prize::class.java, item, "isUnread", isUnread)
                InjectionUtil.setField(Prize::class.java, item, "status", parcel.readInt())
                InjectionUtil.setField(Prize::class.java, item, "thumbnailUrl", parcel.readString())
                InjectionUtil.setField(Prize::class.java, item, "playUrl", parcel.readString())
                // The item is also stored under the index read from the parcel, so later
                // back-references in this pass resolve to it.
                cache.put(parcelableId, item)
                return item
            }
        }
    }
}
