/*
 * Wraps a Supporter.Event as an Android Parcelable and streams its fields to and from a Parcel
 * through Parceler's InjectionUtil reflection helpers. writeToParcel and CREATOR each start a
 * fresh IdentityCollection. write and read share that collection with Supporter$$Parcelable, so an
 * object met twice in one parcel is stored once and read back as the same instance. Every record
 * begins with an identity int, and only the first occurrence is followed by the fields, in an
 * order that read must mirror exactly.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException
import java.util.ArrayList
import java.util.Calendar

class `Supporter$Event$$Parcelable`(private val event: Supporter.Event) : Parcelable, ParcelWrapper<Supporter.Event> {
    /**
     * Returns the wrapped event itself, the same instance passed to the constructor.
     */
    override fun getParcel(): Supporter.Event {
        return event
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(event, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Supporter$Event$$Parcelable`> = object : Parcelable.Creator<`Supporter$Event$$Parcelable`> {
            // Each top-level read begins with an empty IdentityCollection, matching the empty one
            // that writeToParcel starts with, so identity numbers never carry over between
            // parcels.
            override fun createFromParcel(parcel: Parcel): `Supporter$Event$$Parcelable`? {
                return `Supporter$Event$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`Supporter$Event$$Parcelable`?> {
                return arrayOfNulls<`Supporter$Event$$Parcelable`>(i)
            }
        }

        @JvmStatic
        fun write(`object`: Supporter.Event, dest: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an event not yet written to this collection. Otherwise the
            // earlier key is written alone as a back-reference.
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                dest.writeInt(identity)
            } else {
                // put records the event and returns its new key. The key is written before the
                // fields so that read can register the instance under it.
                dest.writeInt(identityCollection.put(`object`))
                // Fields go out in the order date, targetId, name, type, posterId, supporters, and
                // read consumes them in the same order. Reordering either side alone misreads
                // every later value.
                dest.writeSerializable(InjectionUtil.getField(Calendar::class.java, Supporter.Event::class.java, `object`, "date"))
                dest.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Supporter.Event::class.java, `object`, "targetId"))
                dest.writeString(InjectionUtil.getField(String::class.java, Supporter.Event::class.java, `object`, "name"))
                // The enum goes out by constant name, or as null if type is null, and read
                // rebuilds it with Enum.valueOf. Renaming a Type constant therefore makes parcels
                // written before the rename fail to read.
                dest.writeString(InjectionUtil.getField(Supporter.Event.Type::class.java, Supporter.Event::class.java, `object`, "type")?.name)
                dest.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Supporter.Event::class.java, `object`, "posterId"))
                // A null list is marked with -1. Otherwise the size comes before the elements: two
                // supporters write 2 and then two Supporter records, and each record is just an
                // identity int if that supporter was already written.
                if (InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Supporter>>(), Supporter.Event::class.java, `object`, "supporters") == null) {
                    dest.writeInt(-1)
                } else {
                    dest.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Supporter>>(), Supporter.Event::class.java, `object`, "supporters").size)
                    for (supporter in InjectionUtil.getField(InjectionUtil.GenericType<MutableList<Supporter>>(), Supporter.Event::class.java, `object`, "supporters")) {
                        `Supporter$$Parcelable`.write(supporter, dest, flags, identityCollection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Supporter.Event {
            var `object`: Supporter.Event
            val identity = parcel.readInt()
            // A known identity means the event appeared earlier in this parcel and is returned as
            // is. If its slot is still only reserved, there is no instance to return yet, so
            // reading stops with ParcelerRuntimeException.
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  " + "This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                `object` = identityCollection.get(identity) as Supporter.Event
            } else {
                // The slot is reserved, and a blank instance from the no-argument constructor is
                // put into it before any field is read, so any back-reference met while reading
                // the fields finds this instance.
                val reservation = identityCollection.reserve()
                `object` = InjectionUtil.callConstructor(Supporter.Event::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0)) as Supporter.Event
                identityCollection.put(reservation, `object`)
                // setField writes the val fields by reflection in the order that write emitted
                // them. date comes back through readSerializable as a Calendar.
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "date", parcel.readSerializable() as Calendar?)
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "targetId", parcel.readLong())
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "name", parcel.readString())
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "type", parcel.readString()?.let { java.lang.Enum.valueOf(Supporter.Event.Type::class.java, it) })
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "posterId", parcel.readLong())
                // -1 restores a null list and 0 an empty one. A positive length reads that many
                // Supporter records, sharing this IdentityCollection, so a supporter written twice
                // comes back as one object.
                val supportersLength = parcel.readInt()
                var supporters: MutableList<Supporter>? = null
                if (supportersLength >= 0) {
                    supporters = ArrayList<Supporter>(supportersLength)
                    for (i in 0..supportersLength - 1) {
                        supporters.add(`Supporter$$Parcelable`.read(parcel, identityCollection))
                    }
                }
                InjectionUtil.setField(Supporter.Event::class.java, `object`, "supporters", supporters)
                // The event is also stored under the identity read from the parcel, so later
                // back-references to that number return it.
                identityCollection.put(identity, `object`)
            }
            return `object`
        }
    }
}
