/*
 * Wraps a Poster.Banner for Android parceling and writes and reads its two string fields. It uses
 * the same IdentityCollection scheme as the other wrappers: a key first, then the fields only the
 * first time the banner is seen.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$Banner$$Parcelable`(private val banner: Poster.Banner?) : Parcelable, ParcelWrapper<Poster.Banner> {
    override fun getParcel(): Poster.Banner? {
        return banner
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(banner, dest, flags, IdentityCollection())
    }

    companion object {
        @JvmStatic
        fun write(banner: Poster.Banner?, dest: Parcel, flags: Int, collection: IdentityCollection) {
            // A key other than -1 means this banner was already written in the current pass, so
            // only that key is put down.
            val key = collection.getKey(banner)
            if (key != -1) {
                dest.writeInt(key)
                return
            }
            dest.writeInt(collection.put(banner))
            // imageUrl comes before jumpUrl, and read must take the two strings in this same
            // order.
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Banner::class.java, banner, "imageUrl"))
            dest.writeString(InjectionUtil.getField<String>(String::class.java, Poster.Banner::class.java, banner, "jumpUrl"))
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): Poster.Banner? {
            val key = parcel.readInt()
            // A known key returns the stored banner. A reserved key with no object yet ends
            // reading with an exception.
            if (collection.containsKey(key)) {
                if (collection.isReserved(key)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return collection.get(key) as Poster.Banner?
                }
            }

            val realKey = collection.reserve()
            // Created by reflection through its no-argument constructor, with empty parameter-type
            // and argument arrays, then registered under the reserved key before its fields are
            // read.
            val entity = InjectionUtil.callConstructor(Poster.Banner::class.java, arrayOfNulls<Class<*>>(0), arrayOfNulls<Any>(0))
            collection.put(realKey, entity)
            InjectionUtil.setField(Poster.Banner::class.java, entity, "imageUrl", parcel.readString())
            InjectionUtil.setField(Poster.Banner::class.java, entity, "jumpUrl", parcel.readString())
            // Registered again under the key read from the parcel, so later references can find
            // it.
            collection.put(key, entity)
            return entity
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$Banner$$Parcelable`> = object : Parcelable.Creator<`Poster$Banner$$Parcelable`> {
            public override fun createFromParcel(parcel: Parcel): `Poster$Banner$$Parcelable` {
                // Decodes with a new IdentityCollection for each call.
                return `Poster$Banner$$Parcelable`(`Poster$Banner$$Parcelable`.read(parcel, IdentityCollection()))
            }

            public override fun newArray(size: Int): Array<`Poster$Banner$$Parcelable`?> {
                return arrayOfNulls<`Poster$Banner$$Parcelable`>(size)
            }
        }
    }
}
