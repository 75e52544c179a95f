/*
 * Parcels a Poster.Group through Parceler. write sends an identity int followed by nameRuby,
 * isRelated, groupId, imageUrl and name. read restores these fields in that order into an instance
 * built by InjectionUtil.callConstructor with no arguments. An instance already written with the
 * same IdentityCollection is sent as its identity only, and read returns the instance it already
 * built for that identity.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * For Parcelerライブラリ
 */
class `Poster$Group$$Parcelable`(private val group: Poster.Group): Parcelable, ParcelWrapper<Poster.Group> {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<`Poster$Group$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$Group$$Parcelable` {
                return `Poster$Group$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$Group$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.Group {

            // The identity int decides whether fields follow. A known identity returns the earlier
            // instance, and a reserved one means a loop and throws.
            val identity: Int = parcel.readInt()
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identityCollection.get(identity)
                }
            } else {
                val reserved = identityCollection.reserve()
                // The parameterless constructor is called through InjectionUtil with empty
                // parameter-type and argument arrays.
                val `object` = InjectionUtil.callConstructor(Poster.Group::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
                // The instance fills the reserved slot before its fields are read.
                identityCollection.put(reserved, `object`)
                InjectionUtil.setField(Poster.Group::class.java, `object`, "nameRuby", parcel.readString())
                // Booleans travel as ints: write sends 1 for true and 0 for false, and only 1
                // reads back as true.
                InjectionUtil.setField(Poster.Group::class.java, `object`, "isRelated", parcel.readInt() == 1)
                InjectionUtil.setField(Poster.Group::class.java, `object`, "groupId", parcel.readLong())
                InjectionUtil.setField(Poster.Group::class.java, `object`, "imageUrl", parcel.readString())
                InjectionUtil.setField(Poster.Group::class.java, `object`, "name", parcel.readString())
                // Registering under the parcel's identity lets later references to the same
                // identity return this instance.
                identityCollection.put(identity, `object`)
                return `object`
            }
        }


        @JvmStatic
        fun write(`object`: Poster.Group, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey returns -1 for an instance this collection has not seen. Any other value is
            // written alone, with no fields.
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                parcel.writeInt(identityCollection.put(`object`))
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Group::class.java, `object`, "nameRuby"))
                parcel.writeInt((if (InjectionUtil.getField<Boolean>(Boolean::class.java, Poster.Group::class.java, `object`, "isRelated")) 1 else 0))
                // groupId is a long between string fields. Moving it in only one of read and write
                // would misalign every later value.
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.Group::class.java, `object`, "groupId").toLong())
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Group::class.java, `object`, "imageUrl"))
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Group::class.java, `object`, "name"))
            }
        }
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each standalone write uses its own identity collection.
        write(group, dest, flags, IdentityCollection())
    }
    override fun getParcel(): Poster.Group = group
    override fun describeContents(): Int = 0
}
