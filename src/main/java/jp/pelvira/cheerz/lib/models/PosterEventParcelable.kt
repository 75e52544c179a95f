/*
 * Parcels a Poster.Event for Parceler. write records an identity int, then labelId, the imageUrls
 * list, name, startTime and endTime, and read rebuilds an instance from the same sequence. The
 * static read and write take the caller's IdentityCollection. This lets the FanRanking wrapper put
 * several events into one parcel: a repeated instance is written in full only once, and reading it
 * back yields that one instance.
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
class `Poster$Event$$Parcelable`(private val event: Poster.Event?): Parcelable, ParcelWrapper<Poster.Event> {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<`Poster$Event$$Parcelable`> {
            override fun createFromParcel(`in`: Parcel): `Poster$Event$$Parcelable` {
                return `Poster$Event$$Parcelable`(read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$Event$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.Event? {

            // A known identity returns the instance built earlier, a reserved one throws, and any
            // other value means the fields follow.
            val identity: Int = parcel.readInt()
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identityCollection.get(identity)
                }
            } else {
                // The empty instance is stored in the reserved slot before any field is read.
                val reserved = identityCollection.reserve()
                val `object` = Poster.Event()
                identityCollection.put(reserved, `object`)
                InjectionUtil.setField(Poster.Event::class.java, `object`, "labelId", parcel.readLong())
                var imageUrls: MutableList<String?>? = null
                // The list is length-prefixed. A size of -1 leaves imageUrls null, and 0 gives an
                // empty list because 0..-1 is an empty range. For the list ["a","b"] the parcel
                // holds 2, "a", "b".
                val size = parcel.readInt()
                if (size >= 0) {
                    imageUrls = mutableListOf()
                    for (i in 0..size - 1) {
                        imageUrls.add(parcel.readString())
                    }
                }
                InjectionUtil.setField(Poster.Event::class.java, `object`, "imageUrls", imageUrls)
                InjectionUtil.setField(Poster.Event::class.java, `object`, "name", parcel.readString())
                InjectionUtil.setField(Poster.Event::class.java, `object`, "startTime", parcel.readLong())
                InjectionUtil.setField(Poster.Event::class.java, `object`, "endTime", parcel.readLong())
                identityCollection.put(identity, `object`)
                return `object`
            }
        }



        @JvmStatic
        fun write(`object`: Poster.Event?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                parcel.writeInt(identityCollection.put(`object`))
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.Event::class.java, `object`, "labelId").toLong())
                // A null imageUrls is written as the size -1, which read turns back into null
                // rather than an empty list. Individual elements may be null strings.
                val imageUrls = InjectionUtil.getField<List<String?>>(InjectionUtil.GenericType<List<String?>>(), Poster.Event::class.java, `object`, "imageUrls")
                if (imageUrls == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(imageUrls.size)
                    for (imageUrls_element in imageUrls) {
                        parcel.writeString(imageUrls_element)
                    }
                }

                // The fields after the list must keep read's order: name, then startTime, then
                // endTime.
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Event::class.java, `object`, "name"))
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.Event::class.java, `object`, "startTime").toLong())
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.Event::class.java, `object`, "endTime").toLong())
            }
        }
    }



    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each standalone write starts its own identity collection.
        write(event, dest, flags, IdentityCollection())
    }

    override fun getParcel(): Poster.Event? = event

    override fun describeContents() = 0
}
