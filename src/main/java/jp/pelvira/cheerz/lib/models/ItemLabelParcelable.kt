/*
 * Writes an ItemLabel into an Android Parcel and rebuilds it from one. Every object goes through
 * an IdentityCollection, so an instance already seen is stored once and afterwards only referenced
 * by its integer key. writeToParcel and CREATOR each start a fresh collection, while the static
 * read and write accept one so a caller can share it. read must consume values in exactly the
 * order write produced them, since a Parcel keeps no field names.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `ItemLabel$$Parcelable`(private val itemLabel: ItemLabel?) : Parcelable, ParcelWrapper<ItemLabel> {
    override fun getParcel(): ItemLabel? {
        return itemLabel
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(itemLabel, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`ItemLabel$$Parcelable`> = object : Parcelable.Creator<`ItemLabel$$Parcelable`> {

            override fun createFromParcel(parcel: Parcel): `ItemLabel$$Parcelable` {
                return `ItemLabel$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`ItemLabel$$Parcelable`?> {
                return arrayOfNulls(i)
            }

        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): ItemLabel? {
            val itemLabel: ItemLabel?
            val id: Int = parcel.readInt()
            // A known id is a back reference to an instance read earlier from this same parcel, so
            // that object is returned without reading any fields. If the id is still only
            // reserved, that instance is unfinished and reading stops with an exception.
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                itemLabel = identityCollection.get<ItemLabel>(id)
            } else {
                // The new instance is registered under a reserved slot before its fields are read,
                // then stored under the parcel's id once complete.
                val reservedId: Int = identityCollection.reserve()
                itemLabel = InjectionUtil.callConstructor(ItemLabel::class.java, emptyArray<Class<*>>(), emptyArray<Any>())
                identityCollection.put(reservedId, itemLabel)
                // Order here must mirror write: eventId, tweetSuffix, labelId, eventUrl, name,
                // endTime, contentCategory, timestamp. Swapping two lines would read a long where
                // a string was written and misalign every later value.
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "eventId", parcel.readLong())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "tweetSuffix", parcel.readString())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "labelId", parcel.readLong())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "eventUrl", parcel.readString())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "name", parcel.readString())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "endTime", parcel.readLong())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "contentCategory", parcel.readLong())
                InjectionUtil.setField(ItemLabel::class.java, itemLabel, "timestamp", parcel.readLong())
                identityCollection.put(id, itemLabel)
            }
            return itemLabel
        }

        @JvmStatic
        fun write(itemLabel: ItemLabel?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an instance not yet written. Otherwise only its key is written,
            // so a label written twice in one parcel costs one int the second time.
            val key: Int = identityCollection.getKey(itemLabel)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                // put registers the label and returns the key that read will later look up; that
                // key is written ahead of the fields.
                parcel.writeInt(identityCollection.put(itemLabel))
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, ItemLabel::class.java, itemLabel, "eventId") as Long)
                parcel.writeString(InjectionUtil.getField(String::class.java, ItemLabel::class.java, itemLabel, "tweetSuffix") as String?)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, ItemLabel::class.java, itemLabel, "labelId") as Long)
                parcel.writeString(InjectionUtil.getField(String::class.java, ItemLabel::class.java, itemLabel, "eventUrl") as String?)
                parcel.writeString(InjectionUtil.getField(String::class.java, ItemLabel::class.java, itemLabel, "name") as String?)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, ItemLabel::class.java, itemLabel, "endTime") as Long)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, ItemLabel::class.java, itemLabel, "contentCategory") as Long)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, ItemLabel::class.java, itemLabel, "timestamp") as Long)
            }
        }
    }
}
