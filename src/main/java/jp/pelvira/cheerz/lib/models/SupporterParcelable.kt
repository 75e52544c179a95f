/*
 * Serialises a Supporter to and from an Android Parcel in the same scheme as the event wrapper,
 * which calls it for each element of an event's supporter list. write emits an identity int, then,
 * on first sight only, nine fields pulled by reflection. read reserves an identity slot, builds a
 * blank Supporter through its no-argument constructor and injects the fields back in the same
 * order. The IdentityCollection passed in decides whether a supporter is written in full or as a
 * back-reference, so one collection must span a whole parcel.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Supporter$$Parcelable`(private val supporter: Supporter) : Parcelable, ParcelWrapper<Supporter> {
    /**
     * Returns the wrapped supporter itself, the same instance passed to the constructor.
     */
    override fun getParcel(): Supporter {
        return supporter
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(supporter, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Supporter$$Parcelable`> = object : Parcelable.Creator<`Supporter$$Parcelable`> {
            // A fresh IdentityCollection per top-level read matches the fresh one used by
            // writeToParcel.
            override fun createFromParcel(parcel: Parcel): `Supporter$$Parcelable`? {
                return `Supporter$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`Supporter$$Parcelable`?> {
                return arrayOfNulls<`Supporter$$Parcelable`>(i)
            }
        }

        @JvmStatic
        fun write(`object`: Supporter, dest: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // -1 means this supporter has not yet been written to the current collection. Any
            // other key is written alone and read back as the earlier instance.
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                dest.writeInt(identity)
            } else {
                // The new key precedes the fields in the order uid, supporterNo, level, imageUrl,
                // icon, name, count, rank, thumbnailUrl, and read must keep this exact sequence.
                dest.writeInt(identityCollection.put(`object`))
                dest.writeString(InjectionUtil.getField(String::class.java, Supporter::class.java, `object`, "uid"))
                dest.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Supporter::class.java, `object`, "supporterNo"))
                dest.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Supporter::class.java, `object`, "level"))
                dest.writeString(InjectionUtil.getField(String::class.java, Supporter::class.java, `object`, "imageUrl"))
                // icon travels as its constant name, so Enum.valueOf on read throws for a name
                // that no IconType constant has.
                dest.writeString(InjectionUtil.getField(Supporter.IconType::class.java, Supporter::class.java, `object`, "icon")?.name)
                dest.writeString(InjectionUtil.getField(String::class.java, Supporter::class.java, `object`, "name"))
                // count and rank are written with writeInt and supporterNo with writeLong. Read
                // must use the matching readInt or readLong, or every following field shifts.
                dest.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Supporter::class.java, `object`, "count"))
                dest.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Supporter::class.java, `object`, "rank"))
                dest.writeString(InjectionUtil.getField(String::class.java, Supporter::class.java, `object`, "thumbnailUrl"))
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Supporter {
            var `object`: Supporter
            val identity = parcel.readInt()
            // A repeated identity returns the instance read earlier. A reserved one means no
            // finished instance exists for it, so reading stops.
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  " + "This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                `object` = identityCollection.get(identity) as Supporter
            } else {
                // The slot is reserved and the blank instance put into it before any field is
                // read, so a back-reference met during reading resolves to this supporter.
                val reservation = identityCollection.reserve()
                `object` = InjectionUtil.callConstructor(Supporter::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as Supporter
                identityCollection.put(reservation, `object`)
                // Each readX call must line up with the matching writeX in write, because the
                // Parcel carries no field names.
                InjectionUtil.setField(Supporter::class.java, `object`, "uid", parcel.readString())
                InjectionUtil.setField(Supporter::class.java, `object`, "supporterNo", parcel.readLong())
                InjectionUtil.setField(Supporter::class.java, `object`, "level", parcel.readInt())
                InjectionUtil.setField(Supporter::class.java, `object`, "imageUrl", parcel.readString())
                InjectionUtil.setField(Supporter::class.java, `object`, "icon", parcel.readString()?.let { java.lang.Enum.valueOf(Supporter.IconType::class.java, it) })
                InjectionUtil.setField(Supporter::class.java, `object`, "name", parcel.readString())
                InjectionUtil.setField(Supporter::class.java, `object`, "count", parcel.readInt())
                InjectionUtil.setField(Supporter::class.java, `object`, "rank", parcel.readInt())
                InjectionUtil.setField(Supporter::class.java, `object`, "thumbnailUrl", parcel.readString())
                // Registering under the parcel's identity lets later back-references with that
                // number return this supporter.
                identityCollection.put(identity, `object`)
            }
            return `object`
        }
    }
}
