/*
 * Parcels a Poster.LatestEvent for Parceler. write emits an identity int followed by eventUrl,
 * imageUrl, name, startTime, ranking, endTime and shortName. read consumes the same sequence into
 * a new instance created through InjectionUtil.callConstructor. The static read and write accept
 * the caller's IdentityCollection, so a repeated instance is written once in full and afterwards
 * as its identity, and reads of that identity return the first instance.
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
class `Poster$LatestEvent$$Parcelable`(private val latestEvent: Poster.LatestEvent): Parcelable, ParcelWrapper<Poster.LatestEvent> {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<`Poster$LatestEvent$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$LatestEvent$$Parcelable` {
                return `Poster$LatestEvent$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$LatestEvent$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.LatestEvent {

            // The identity decides the path: a known one returns the stored instance, a reserved
            // one throws, and a new one reads the fields.
            val identity: Int = parcel.readInt()
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identityCollection.get(identity) as Poster.LatestEvent
                }
            } else {
                val reserved = identityCollection.reserve()
                // Built with the parameterless constructor, then stored in the reserved slot
                // before any field is read.
                val `object` = InjectionUtil.callConstructor(Poster.LatestEvent::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
                identityCollection.put(reserved, `object`)
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "eventUrl", parcel.readString())
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "imageUrl", parcel.readString())
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "name", parcel.readString())
                // Strings, longs and an int are mixed here, so each read must use the type of the
                // matching write. startTime is a long, ranking an int and endTime a long; reading
                // ranking as a long would consume data meant for endTime.
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "startTime", parcel.readLong())
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "ranking", parcel.readInt())
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "endTime", parcel.readLong())
                InjectionUtil.setField(Poster.LatestEvent::class.java, `object`, "shortName", parcel.readString())
                // Stores the instance under the identity from the parcel for later references.
                identityCollection.put(identity, `object`)
                return `object`
            }
        }


        @JvmStatic
        fun write(`object`: Poster.LatestEvent, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // A value other than -1 means this instance was already written with this collection,
            // so only its identity goes out.
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                // put returns the new identity, which precedes the seven fields in read's order.
                parcel.writeInt(identityCollection.put(`object`))
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.LatestEvent::class.java, `object`, "eventUrl"))
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.LatestEvent::class.java, `object`, "imageUrl"))
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.LatestEvent::class.java, `object`, "name"))
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.LatestEvent::class.java, `object`, "startTime").toLong())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.LatestEvent::class.java, `object`, "ranking").toInt())
                parcel.writeLong(InjectionUtil.getField<Long>(Long::class.java, Poster.LatestEvent::class.java, `object`, "endTime").toLong())
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, Poster.LatestEvent::class.java, `object`, "shortName"))
            }
        }
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A fresh collection per write limits identity references to this parcel.
        write(latestEvent, dest, flags, IdentityCollection())
    }

    override fun getParcel(): Poster.LatestEvent = latestEvent

    /**
     * 0 declares that no file descriptors are among the parcelled contents.
     */
    override fun describeContents() = 0

}
