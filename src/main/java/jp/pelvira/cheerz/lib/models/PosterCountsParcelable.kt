/*
 * Converts a Poster.Counts to and from an Android Parcel as its Parceler wrapper.
 * CREATOR.createFromParcel and writeToParcel each create a fresh IdentityCollection and pass it to
 * the static read and write, which other wrappers can also call with a shared collection. write
 * emits an identity int and then fifteen int fields fetched by name through InjectionUtil. read
 * consumes the same ints in the same order and injects them into a new instance. The parcel
 * carries values only, so both field orders must stay identical.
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
class `Poster$Counts$$Parcelable`(private val counts: Poster.Counts): Parcelable,  ParcelWrapper<Poster.Counts> {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<`Poster$Counts$$Parcelable`> {
            override fun createFromParcel(`in`: Parcel): `Poster$Counts$$Parcelable` {
                return `Poster$Counts$$Parcelable`(read(`in`, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$Counts$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): Poster.Counts {
            // The first int is an identity: either a reference to an instance already read from
            // this parcel, or the id of a new instance whose fields follow.
            var identity: Int = parcel.readInt()
            if (identityCollection.containsKey(identity)) {
                // A reserved id means that instance is still being built, so a reference back to
                // it cannot be resolved.
                if (identityCollection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else return identityCollection.get(identity)
            } else {
                // The empty instance is stored in the reserved slot at once, so no slot stays
                // reserved while the fields are read.
                val reserved = identityCollection.reserve()
                val `object` = Poster.Counts()
                identityCollection.put(reserved, `object`)
                // Fields are set by name in exactly the order write emits them. Swapping myCheer
                // and limitedCount in only one of the two lists would store each count in the
                // other's field.
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "myCheer", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "magazineLimitedCount", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "limitedCount", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "favoriteLastMonth", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "subscription", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "cheer", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "posted", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "pendingMessageBox", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "magazinePostedCount", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "voicePostedCount", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "lastMonthCheer", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "postedToday", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "pendingItem", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "limitedDayCount", parcel.readInt())
                InjectionUtil.setField(Poster.Counts::class.java, `object`, "favorite", parcel.readInt())
                // Registers the finished instance under the identity read from the parcel, so a
                // later identity int of the same value returns this object instead of reading
                // fields.
                identityCollection.put(identity, `object`)
                return `object`
            }
        }

        @JvmStatic
        fun write(`object`: Poster.Counts, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an instance not yet written with this collection. A known
            // instance is written as its identity alone, and read resolves that through
            // containsKey.
            val identity = identityCollection.getKey(`object`)
            if (identity != -1) {
                parcel.writeInt(identity)
            } else {
                // put assigns a new identity to the instance and returns it, and that identity is
                // written ahead of the fields.
                parcel.writeInt(identityCollection.put(`object`))
                // Fifteen writeInt calls follow, and they must match read's setField order one for
                // one.
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "myCheer").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "magazineLimitedCount").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "limitedCount").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "favoriteLastMonth").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "subscription").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "cheer").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "posted").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "pendingMessageBox").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "magazinePostedCount").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "voicePostedCount").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "lastMonthCheer").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "postedToday").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "pendingItem").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "limitedDayCount").toInt())
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.java, Poster.Counts::class.java, `object`, "favorite").toInt())
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun getParcel(): Poster.Counts = counts
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each top-level write uses a fresh collection, so identities refer only to instances
        // within this one write.
        write(counts, dest, flags, IdentityCollection())
    }
}
