/*
 * Flattens a Poster.Subscription into an Android Parcel and rebuilds it, reading and writing its
 * fields by name through InjectionUtil instead of through accessors. The wrapper holds one
 * instance. writeToParcel and CREATOR each start a fresh IdentityCollection and pass it to the
 * static write and read. Those pass the same collection on to the supporter wrapper, so an object
 * met twice is written once and read back as one shared instance. read must take values in exactly
 * the order write emits them.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$Subscription$$Parcelable`(private val subscription: Poster.Subscription): Parcelable, ParcelWrapper<Poster.Subscription> {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A new IdentityCollection per call means back-references are shared only inside this one
        // object graph, never across separate parcels.
        `Poster$Subscription$$Parcelable`.write(subscription, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        // Zero reports that no file descriptors are among the written values.
        return 0
    }

    override fun getParcel(): Poster.Subscription {
        return subscription
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$Subscription$$Parcelable`> = object : Parcelable.Creator<`Poster$Subscription$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$Subscription$$Parcelable` {
                return `Poster$Subscription$$Parcelable`(`Poster$Subscription$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$Subscription$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(subscription: Poster.Subscription, parcel: Parcel, flags: Int, identityMap: IdentityCollection) {
            // getKey yields -1 for an object not yet written. Any other value means this instance
            // was already flattened in the current graph, so only its id goes out and the reader
            // resolves it to the earlier copy.
            val parcelableId = identityMap.getKey(subscription)
            if (parcelableId != -1) {
                parcel.writeInt(parcelableId)
            } else {
                // Registering before the fields are written lets a nested write that meets this
                // same instance emit just its id instead of recursing.
                val id = identityMap.put(subscription)
                parcel.writeInt(id)
                parcel.writeInt(InjectionUtil.getField(Int::class.java, Poster.Subscription::class.java, subscription, "backFee") as Int)
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.Subscription::class.java, subscription, "name"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.Subscription::class.java, subscription, "supportUrl"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.Subscription::class.java, subscription, "description"))
                // Booleans travel as ints, 1 for true and 0 for false; read maps any value other
                // than 1 back to false.
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, Poster.Subscription::class.java, subscription, "threadEnable") as Boolean) 1 else 0)
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, Poster.Subscription::class.java, subscription, "isBacked") as Boolean) 1 else 0)

                // A null list is written as -1
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.SubscriptionSupporter>>(), Poster.Subscription::class.java, subscription, "supporters") == null) {
                    parcel.writeInt(-1)
                } else {
                    // The layout is the element count followed by each supporter's own record. For
                    // example, two supporters give 2 and then two supporter blocks, or bare ids
                    // for repeats.
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.SubscriptionSupporter>>(), Poster.Subscription::class.java, subscription, "supporters").size)
                    val iterator = InjectionUtil.getField(InjectionUtil.GenericType<List<Poster.SubscriptionSupporter>>(), Poster.Subscription::class.java, subscription, "supporters").iterator()

                    while (iterator.hasNext()) {
                        val supporter = iterator.next()
                        // Passing the shared identityMap rather than a new one is what lets a
                        // supporter that appears twice be written once.
                        `Poster$SubscriptionSupporter$$Parcelable`.write(supporter, parcel, flags, identityMap)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): Poster.Subscription {
            // The first int is always the writer's id, whether a full record or only a
            // back-reference follows.
            val parcelableId = parcel.readInt()
            val subscription: Any
            if (identityMap.containsKey(parcelableId)) {
                // A reserved id names an object still being built further up the call stack.
                // Returning it would hand out a half-filled instance, so reading stops with an
                // exception.
                if (identityMap.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                subscription = identityMap.get(parcelableId)
            } else {
                // Reserve, construct and register the id before any field is read, so a nested
                // reference to this object resolves to it.
                val id = identityMap.reserve()
                subscription = InjectionUtil.callConstructor(Poster.Subscription::class.java, arrayOf(), arrayOf())
                identityMap.put(id, subscription)
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "backFee", parcel.readInt())
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "name", parcel.readString())
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "supportUrl", parcel.readString())
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "description", parcel.readString())
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "threadEnable", parcel.readInt() == 1)
                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "isBacked", parcel.readInt() == 1)

                // A count of -1 leaves supporters null, while 0 gives an empty list, so null and
                // empty stay distinct across the round trip.
                val count: Int = parcel.readInt()
                var supporters: List<Any>? = null
                if (count >= 0) {
                    val arrayList = ArrayList<Poster.SubscriptionSupporter>(count)
                    var i = 0
                    while (i < count) {
                        val value = `Poster$SubscriptionSupporter$$Parcelable`.read(parcel, identityMap)
                        arrayList.add(value)
                        i++
                    }
                    supporters = arrayList
                }

                InjectionUtil.setField(Poster.Subscription::class.java, subscription, "supporters", supporters)

                // Also stores the instance under the id read from the parcel, so later
                // back-references carrying that id return this object.
                identityMap.put(parcelableId, subscription)
            }

            return (subscription as Poster.Subscription)
        }

    }

}
