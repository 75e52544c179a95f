/*
 * Parcels a Poster.FanRanking. It writes an identity int, the daily and monthly events, and then
 * two length-prefixed event lists, categories and labels; it reads them back in the same order.
 * Every nested event goes through the Event wrapper's read and write with this object's
 * IdentityCollection. An event instance that appears more than once, say as daily and again inside
 * categories, is therefore written in full once and afterwards only as its identity, and reading
 * yields one shared instance. read and write must stay in step field by field, because the parcel
 * holds only values.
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
class `Poster$FanRanking$$Parcelable`(private val fanRanking: Poster.FanRanking): Parcelable, ParcelWrapper<Poster.FanRanking> {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<`Poster$FanRanking$$Parcelable`> {
            override fun createFromParcel(`in`: Parcel): `Poster$FanRanking$$Parcelable` {
                return `Poster$FanRanking$$Parcelable`(read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$FanRanking$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.FanRanking {

            val identity: Int = parcel.readInt()
            // A known identity returns the earlier instance, a reserved one signals a loop and
            // throws, and any other value starts a new record.
            if (identityCollection.containsKey(identity)) {
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identityCollection.get(identity) as Poster.FanRanking
                }
            } else {
                val reserved = identityCollection.reserve()
                val `object` = Poster.FanRanking()
                // The instance is registered before the nested events are read, because those
                // reads use the same collection.
                identityCollection.put(reserved, `object`)
                // daily and monthly come before the lists, matching the write order. Each call
                // consumes its own identity int and, for a new event, that event's fields.
                InjectionUtil.setField(Poster.FanRanking::class.java, `object`, "daily", `Poster$Event$$Parcelable`.read(parcel, identityCollection))
                InjectionUtil.setField(Poster.FanRanking::class.java, `object`, "monthly", `Poster$Event$$Parcelable`.read(parcel, identityCollection))

                // A size of -1 means categories was null, and 0 yields an empty list. Two
                // categories give the sequence 2 followed by two event records.
                var size: Int = parcel.readInt()

                var categories: MutableList<Poster.Event?>? = null
                if (size >= 0) {
                    categories = mutableListOf()
                    for (i in 0..size - 1) {
                        categories.add(`Poster$Event$$Parcelable`.read(parcel, identityCollection))
                    }
                }
                InjectionUtil.setField(Poster.FanRanking::class.java, `object`, "categories", categories)

                // The same size variable is reused for labels, which follow all category records
                // in the parcel.
                size = parcel.readInt()

                var labels: MutableList<Poster.Event?>? = null
                if (size >= 0) {
                    labels = mutableListOf()
                    for (i in 0..size - 1) {
                        labels.add(`Poster$Event$$Parcelable`.read(parcel, identityCollection))
                    }
                }

                InjectionUtil.setField(Poster.FanRanking::class.java, `object`, "labels", labels)
                identityCollection.put(identity, `object`)
                return `object`
            }
        }



        @JvmStatic
        fun write(`object`: Poster.FanRanking, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                parcel.writeInt(identityCollection.put(`object`))
                `Poster$Event$$Parcelable`.write(InjectionUtil.getField<Poster.Event>(Poster.Event::class.java, Poster.FanRanking::class.java, `object`, "daily"), parcel, flags, identityCollection)
                `Poster$Event$$Parcelable`.write(InjectionUtil.getField<Poster.Event>(Poster.Event::class.java, Poster.FanRanking::class.java, `object`, "monthly"), parcel, flags, identityCollection)
                // Null lists are written as -1 so that read can restore null instead of an empty
                // list.
                val categories = InjectionUtil.getField<List<Poster.Event>>(InjectionUtil.GenericType<List<Poster.Event>>(), Poster.FanRanking::class.java, `object`, "categories")

                if (categories == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(categories.size)
                    for (categories_element in categories) {
                        // Elements share the collection with daily and monthly, so an element that
                        // is the same instance as one already written costs only its identity int.
                        `Poster$Event$$Parcelable`.write(categories_element, parcel, flags, identityCollection)
                    }
                }
                val labels = InjectionUtil.getField<List<Poster.Event>>(InjectionUtil.GenericType<List<Poster.Event>>(), Poster.FanRanking::class.java, `object`, "labels")

                if (labels == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(labels.size)
                    for (labels_element in labels) {
                        `Poster$Event$$Parcelable`.write(labels_element, parcel, flags, identityCollection)
                    }
                }

            }
        }
    }



    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A fresh collection per top-level write confines identity references to this one parcel
        // write.
        write(fanRanking, dest, flags, IdentityCollection())
    }

    override fun getParcel(): Poster.FanRanking = fanRanking

    override fun describeContents() = 0
}
