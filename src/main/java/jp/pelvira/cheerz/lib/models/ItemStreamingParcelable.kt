/*
 * Moves an Item.Streaming between memory and an Android Parcel. Each record holds a leading int
 * identity key, seven numeric fields, a length-prefixed supporter list and the guest name. Each
 * Supporter goes through Supporter$$Parcelable with the same IdentityCollection, so a supporter
 * appearing twice in one parcel is written once and read back as one shared object. read and write
 * must list fields in the same order, and the list's length prefix tells read how many supporter
 * records follow.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException
import java.util.ArrayList

class `Item$Streaming$$Parcelable`(private val streaming: Item.Streaming?) : Parcelable,
        ParcelWrapper<Item.Streaming> {
    override fun getParcel(): Item.Streaming? {
        return streaming
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(streaming, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Item$Streaming$$Parcelable`> =
            object : Parcelable.Creator<`Item$Streaming$$Parcelable`> {

                override fun createFromParcel(parcel: Parcel): `Item$Streaming$$Parcelable` {
                    return `Item$Streaming$$Parcelable`(read(parcel, IdentityCollection()))
                }

                override fun newArray(i: Int): Array<`Item$Streaming$$Parcelable`?> {
                    return arrayOfNulls(i)
                }
            }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Item.Streaming? {
            val streaming: Item.Streaming?
            val id: Int = parcel.readInt()
            // Known id: return the instance already rebuilt. A still-reserved id means its read is
            // unfinished, so reading stops with an exception.
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                streaming = identityCollection.get<Item.Streaming>(id)
            } else {
                val reservedId: Int = identityCollection.reserve()
                // Unlike the other readers here, the instance comes from calling Item.Streaming's
                // no-arg constructor directly, not by reflection.
                streaming = Item.Streaming()
                identityCollection.put(reservedId, streaming)
                // The order must match write exactly: duration, collaboration_status,
                // collaboration, startTime, viewerCount, endTime, guestId, then supporters and
                // guestName. Int and long reads are not interchangeable in a Parcel.
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "duration", parcel.readLong())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "collaboration_status", parcel.readInt())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "collaboration", parcel.readInt())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "startTime", parcel.readLong())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "viewerCount", parcel.readInt())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "endTime", parcel.readLong())
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "guestId", parcel.readLong())
                var supporters: ArrayList<Supporter>? = null
                // A negative size marks a null supporter list
                val supporterSize = parcel.readInt()
                // Size 0 yields an empty list and -1 yields null, so read keeps the difference
                // write recorded. For size 3, three supporter records follow, each possibly only a
                // back-reference key.
                if (supporterSize >= 0) {
                    supporters = ArrayList(supporterSize)
                    for (index in 0 until supporterSize) {
                        // Passing the same collection lets a supporter written earlier in this
                        // parcel resolve to that earlier object.
                        supporters.add(`Supporter$$Parcelable`.read(parcel, identityCollection))
                    }
                }
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "supporters", supporters)
                InjectionUtil.setField(Item.Streaming::class.java, streaming, "guestName", parcel.readString())
                // The finished object is stored under its parcel id only after supporters and
                // guestName are read.
                identityCollection.put(id, streaming)
            }
            return streaming
        }

        @JvmStatic
        fun write(streaming: Item.Streaming?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // -1 means this Streaming is not yet written to this parcel; any other key is written
            // alone as a back reference.
            val key: Int = identityCollection.getKey(streaming)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(identityCollection.put(streaming))
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "duration") as Long)
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "collaboration_status") as Int)
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "collaboration") as Int)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "startTime") as Long)
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "viewerCount") as Int)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "endTime") as Long)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Item.Streaming::class.java, streaming, "guestId") as Long)
                // A null list writes -1. Otherwise the size goes first, then one record per
                // supporter; for example, two supporters give 2 followed by two Supporter entries.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Supporter>>(), Item.Streaming::class.java, streaming, "supporters") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Supporter>>(), Item.Streaming::class.java, streaming, "supporters").size)
                    for (supporter in InjectionUtil.getField(InjectionUtil.GenericType<List<Supporter>>(), Item.Streaming::class.java, streaming, "supporters")) {
                        `Supporter$$Parcelable`.write(supporter, parcel, flags, identityCollection)
                    }
                }
                // guestName comes last, after the supporter entries, matching its position in
                // read.
                parcel.writeString(InjectionUtil.getField(String::class.java, Item.Streaming::class.java, streaming, "guestName") as String?)
            }
        }
    }
}
