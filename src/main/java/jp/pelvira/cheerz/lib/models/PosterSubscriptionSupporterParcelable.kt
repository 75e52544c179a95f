/*
 * Writes a Poster.SubscriptionSupporter to a Parcel and reads it back, touching its fields by name
 * through InjectionUtil. It is used both on its own, through writeToParcel and CREATOR with a
 * fresh IdentityCollection, and nested inside a subscription's supporter list, where the caller's
 * collection is passed in. Each record is an id followed by imageUrl, supporterSeq and name, and
 * read consumes them in that same order.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$SubscriptionSupporter$$Parcelable`(private val subscriptionSupporter: Poster.SubscriptionSupporter) : Parcelable, ParcelWrapper<Poster.SubscriptionSupporter> {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A standalone write starts its own IdentityCollection, so ids here do not connect with
        // any other parcel.
        write(subscriptionSupporter, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getParcel(): Poster.SubscriptionSupporter {
        return subscriptionSupporter
    }

    companion object {
        @JvmStatic
        fun write(subscriptionSupporter: Poster.SubscriptionSupporter, parcel: Parcel, flags: Int, identityMap: IdentityCollection) {
            // When this supporter was already written in the same graph, for example listed twice,
            // only its id is emitted and no fields follow.
            val parcelableId = identityMap.getKey(subscriptionSupporter)
            if (parcelableId != -1) {
                parcel.writeInt(parcelableId)
            } else {
                // put assigns the id that a later repeat of this instance will reuse.
                val id = identityMap.put(subscriptionSupporter)
                parcel.writeInt(id)
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.SubscriptionSupporter::class.java, subscriptionSupporter, "imageUrl"))
                // supporterSeq is the one int field and sits between the two strings, so read must
                // take a string, an int and then a string.
                parcel.writeInt(InjectionUtil.getField(Int::class.java, Poster.SubscriptionSupporter::class.java, subscriptionSupporter, "supporterSeq") as Int)
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.SubscriptionSupporter::class.java, subscriptionSupporter, "name"))

            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): Poster.SubscriptionSupporter {
            // The id always comes first; read learns from the map, not from the stream, whether
            // fields follow.
            val parcelableId = parcel.readInt()
            val aSubscriptionSupporter: Any
            if (identityMap.containsKey(parcelableId)) {
                // A reserved id belongs to a supporter whose fields are still being read, so
                // reading stops instead of returning an unfinished object.
                if (identityMap.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                aSubscriptionSupporter = identityMap.get(parcelableId)
            } else {
                // The instance is built with no arguments and registered under the reserved id
                // before its fields are filled.
                val id = identityMap.reserve()
                aSubscriptionSupporter = InjectionUtil.callConstructor(Poster.SubscriptionSupporter::class.java, arrayOf(), arrayOf())

                identityMap.put(id, aSubscriptionSupporter)
                InjectionUtil.setField(Poster.SubscriptionSupporter::class.java, aSubscriptionSupporter, "imageUrl", parcel.readString())
                InjectionUtil.setField(Poster.SubscriptionSupporter::class.java, aSubscriptionSupporter, "supporterSeq", parcel.readInt())
                InjectionUtil.setField(Poster.SubscriptionSupporter::class.java, aSubscriptionSupporter, "name", parcel.readString())

                // Registering under the parcel's id lets a later back-reference in the same list
                // return this same instance.
                identityMap.put(parcelableId, aSubscriptionSupporter)
            }

            return aSubscriptionSupporter as Poster.SubscriptionSupporter
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$SubscriptionSupporter$$Parcelable`> = object : Parcelable.Creator<`Poster$SubscriptionSupporter$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$SubscriptionSupporter$$Parcelable` {
                return `Poster$SubscriptionSupporter$$Parcelable`(`Poster$SubscriptionSupporter$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$SubscriptionSupporter$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }
    }
}
