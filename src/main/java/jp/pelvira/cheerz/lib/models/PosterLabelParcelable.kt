/*
 * Lets a PosterLabel travel through Android Parcels. writeToParcel and CREATOR hand off to the
 * companion's write and read, and each call starts a fresh IdentityCollection. Both sides follow
 * the same protocol: an int key comes first, and field data follows only the first time an
 * instance appears, so repeated references share one object. Fields are copied by reflective name
 * lookup, so write and read must keep the same field order.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

// Parceler locates this wrapper by its generated name.
class `PosterLabel$$Parcelable`(private var posterLabel: PosterLabel) : Parcelable, ParcelWrapper<PosterLabel> {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(posterLabel, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getParcel(): PosterLabel? {
        return this.posterLabel
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<`PosterLabel$$Parcelable`> = object : Parcelable.Creator<`PosterLabel$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `PosterLabel$$Parcelable` {
                return `PosterLabel$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`PosterLabel$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(label: PosterLabel, out: Parcel, flags: Int, identity: IdentityCollection) {
            // A key other than -1 means this instance was already written within this
            // IdentityCollection, so only its key is emitted.
            val id = identity.getKey(label)
            if (id != -1) {
                out.writeInt(id)
            } else {
                out.writeInt(identity.put(label))
                // Order is labelId, eventUrl, name, endTime, type; read consumes values in exactly
                // this order, and any mismatch would assign values to the wrong fields.
                run {
                    out.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, PosterLabel::class.java, label, "labelId")!!)
                    out.writeString(InjectionUtil.getField(String::class.java, PosterLabel::class.java, label, "eventUrl"))
                    out.writeString(InjectionUtil.getField(String::class.java, PosterLabel::class.java, label, "name"))
                    out.writeLong(InjectionUtil.getField(java.lang.Long.TYPE, PosterLabel::class.java, label, "endTime")!!)
                    out.writeInt(InjectionUtil.getField(Integer.TYPE, PosterLabel::class.java, label, "type")!!)
                }
            }
        }

        @JvmStatic
        fun read(input: Parcel, identity: IdentityCollection): PosterLabel {
            val id = input.readInt()
            return if (identity.containsKey(id)) {
                // A reserved key belongs to an instance still being built, so meeting it again
                // signals a reference loop.
                if (identity.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identity.get(id) as PosterLabel
                }
            } else {
                val reservation = identity.reserve()
                // Calls the private no-arg constructor, so fields hold placeholders until they are
                // set below.
                val model = InjectionUtil.callConstructor(PosterLabel::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
                identity.put(reservation, model)

                run {
                    InjectionUtil.setField(PosterLabel::class.java, model, "labelId", input.readLong())
                    InjectionUtil.setField(PosterLabel::class.java, model, "eventUrl", input.readString())
                    InjectionUtil.setField(PosterLabel::class.java, model, "name", input.readString())
                    InjectionUtil.setField(PosterLabel::class.java, model, "endTime", input.readLong())
                    InjectionUtil.setField(PosterLabel::class.java, model, "type", input.readInt())
                }

                // Registers the model under the key from the stream, so later occurrences of that
                // key resolve to this same object.
                identity.put(id, model)
                model
            }
        }
    }

}
