/*
 * Writes a Poster.YouTube to an Android Parcel and reads it back, accessing each field by name
 * through InjectionUtil. writeToParcel and CREATOR call the static write and read with a fresh
 * IdentityCollection. A record is an id and then sec and sort as ints, followed by title, url and
 * thumbnailUrl as strings, and read takes them in that order. Reordering either side alone would
 * shift every later value into the wrong field.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$YouTube$$Parcelable`(private val youTube: Poster.YouTube): Parcelable, ParcelWrapper<Poster.YouTube> {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A fresh IdentityCollection per call keeps ids local to this single parcel.
        `Poster$YouTube$$Parcelable`.write(youTube, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getParcel(): jp.pelvira.cheerz.lib.models.Poster.YouTube {
        return youTube
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$YouTube$$Parcelable`> = object : Parcelable.Creator<`Poster$YouTube$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$YouTube$$Parcelable` {
                return `Poster$YouTube$$Parcelable`(`Poster$YouTube$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$YouTube$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(youTube: Poster.YouTube, parcel: Parcel, flags: Int, identityMap: IdentityCollection) {
            val parcelableId = identityMap.getKey(youTube)
            // Any value other than -1 means this instance was already written in the current
            // graph, so only its id is written.
            if (parcelableId != -1) {
                parcel.writeInt(parcelableId)
            } else {
                // put records the instance and returns the id that repeats of it will reuse.
                val id = identityMap.put(youTube)
                parcel.writeInt(id)
                // sec and sort come before the strings; read takes two ints first for the same
                // reason.
                parcel.writeInt(InjectionUtil.getField(Int::class.java, Poster.YouTube::class.java, youTube, "sec") as Int)
                parcel.writeInt(InjectionUtil.getField(Int::class.java, Poster.YouTube::class.java, youTube, "sort") as Int)
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.YouTube::class.java, youTube, "title"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.YouTube::class.java, youTube, "url"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.YouTube::class.java, youTube, "thumbnailUrl"))

            }

        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): Poster.YouTube {
            // The id comes first; the map, not the stream, tells whether fields follow it.
            val parcelableId = parcel.readInt()
            val youTube: Any
            if (identityMap.containsKey(parcelableId)) {
                // A reserved id marks an instance whose fields are still being read, so
                // deserialization stops rather than return it unfinished.
                if (identityMap.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                youTube = identityMap.get(parcelableId)
            } else {
                val id = identityMap.reserve()
                // The instance is created with no arguments and filled field by field afterwards.
                youTube = InjectionUtil.callConstructor(Poster.YouTube::class.java, arrayOf(), arrayOf())
                identityMap.put(id, youTube)
                InjectionUtil.setField(Poster.YouTube::class.java, youTube, "sec", parcel.readInt())
                InjectionUtil.setField(Poster.YouTube::class.java, youTube, "sort", parcel.readInt())
                InjectionUtil.setField(Poster.YouTube::class.java, youTube, "title", parcel.readString())
                InjectionUtil.setField(Poster.YouTube::class.java, youTube, "url", parcel.readString())
                InjectionUtil.setField(Poster.YouTube::class.java, youTube, "thumbnailUrl", parcel.readString())
                // Registering under the parcel's id lets a later back-reference with that id
                // return this instance.
                identityMap.put(parcelableId, youTube)
            }

            return (youTube as Poster.YouTube)
        }


    }

}
