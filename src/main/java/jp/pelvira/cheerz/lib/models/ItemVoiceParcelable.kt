/*
 * Converts an Item.Voice to and from an Android Parcel as an identity key, two ints and the state
 * enum stored by name. Both entry points begin with a fresh IdentityCollection, while the static
 * read and write take one so a parent object can share keys with this one. Field order in read
 * must follow write: duration, limitCount, state.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$Voice$$Parcelable`(private val voice: Item.Voice?) : Parcelable, ParcelWrapper<Item.Voice> {
    override fun getParcel(): Item.Voice? {
        return voice
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(voice, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Item$Voice$$Parcelable`> = object : Parcelable.Creator<`Item$Voice$$Parcelable`> {

            override fun createFromParcel(parcel: android.os.Parcel): `Item$Voice$$Parcelable` {
                return `Item$Voice$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`Item$Voice$$Parcelable`?> {
                return arrayOfNulls(i)
            }

        }

        @JvmStatic
        fun read(parcel: android.os.Parcel, identityCollection: IdentityCollection): Item.Voice? {
            val voice: Item.Voice?
            val id: Int = parcel.readInt()
            // A previously seen id returns that same Voice. An id still reserved signals an
            // unfinished read and stops with an exception.
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                voice = identityCollection.get<Item.Voice>(id)
            } else {
                // The empty instance is created by reflection and parked under a reserved slot
                // before its fields are filled.
                val reservedId: Int = identityCollection.reserve()
                voice = InjectionUtil.callConstructor(Item.Voice::class.java, emptyArray<Class<*>>(), emptyArray<Any>())
                identityCollection.put(reservedId, voice)
                InjectionUtil.setField(Item.Voice::class.java, voice, "duration", parcel.readInt())
                InjectionUtil.setField(Item.Voice::class.java, voice, "limitCount", parcel.readInt())
                // A null string restores a null state. Otherwise valueOf maps the name back, and a
                // name matching no State constant throws IllegalArgumentException.
                InjectionUtil.setField(Item.Voice::class.java, voice, "state", parcel.readString().run {
                    if (this == null) null else Item.Voice.State.valueOf(this)
                })
                identityCollection.put(id, voice)
            }
            return voice
        }

        @JvmStatic
        fun write(voice: Item.Voice?, parcel: android.os.Parcel, flags: Int, identityCollection: IdentityCollection) {
            // -1 marks a Voice not yet written to this parcel; otherwise only its key is written.
            val key: Int = identityCollection.getKey(voice)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(identityCollection.put(voice))
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Item.Voice::class.java, voice, "duration") as Int)
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Item.Voice::class.java, voice, "limitCount") as Int)
                // The state is written as its constant name, or as a null string when unset, which
                // read turns back into null.
                parcel.writeString(InjectionUtil.getField(Item.Voice.State::class.java, Item.Voice::class.java, voice, "state")?.let {
                    it.name
                })
            }
        }

    }
}
