/*
 * Wraps an OptionItem so it can be written to and read from Android Parcels, using Parceler's
 * IdentityCollection to track instances already handled. write emits an id, then isVideo as 0 or
 * 1, then url. read consumes them in that same order, so the two methods must change together. An
 * instance that was already written is emitted as a bare id. CREATOR rebuilds the wrapper with a
 * fresh IdentityCollection for each parcel.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `OptionItem$$Parcelable` : Parcelable, ParcelWrapper<OptionItem> {

    private var optionItem: OptionItem? = null

    constructor(optionItem: OptionItem?) {
        this.optionItem = optionItem
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        write(optionItem, dest, flags, IdentityCollection())
    }

    override fun getParcel(): OptionItem? {
        return optionItem
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmStatic
        fun write(optionItem: OptionItem?, parcel: android.os.Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey returns -1 for an instance not yet written. A known instance is written as
            // its id alone, so shared references stay shared after reading.
            val __nextId = identityCollection.getKey(optionItem)
            if (__nextId != -1) {
                parcel.writeInt(__nextId)
                return
            }
            // For a new instance, the newly assigned id comes first, then both fields, fetched by
            // name through InjectionUtil.
            parcel.writeInt(identityCollection.put(optionItem))
            parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, OptionItem::class.java, optionItem, "isVideo")) 1 else 0)
            parcel.writeString(InjectionUtil.getField(String::class.java, OptionItem::class.java, optionItem, "url"))
        }

        @JvmStatic
        fun read(parcel: android.os.Parcel, identityCollection: IdentityCollection): OptionItem? {
            val __nextId = parcel.readInt()
            // A known id resolves to the instance already built. A reserved id that is still
            // unfinished means a loop, and an exception is thrown.
            if (identityCollection.containsKey(__nextId)) {
                if (identityCollection.isReserved(__nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(__nextId) as OptionItem?
            } else {
                // Reserve a slot for the item under construction and store the empty instance
                // there before its fields are read.
                val __reservedNextId = identityCollection.reserve()
                val optionItem = OptionItem()
                identityCollection.put(__reservedNextId, optionItem)
                run { InjectionUtil.setField(OptionItem::class.java, optionItem, "isVideo", parcel.readInt() == 1) }
                run { InjectionUtil.setField(OptionItem::class.java, optionItem, "url", parcel.readString()) }
                identityCollection.put(__nextId, optionItem)
                return optionItem
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`OptionItem$$Parcelable`> = object : Parcelable.Creator<`OptionItem$$Parcelable`> {
            override fun createFromParcel(source: android.os.Parcel): `OptionItem$$Parcelable` {
                return `OptionItem$$Parcelable`(read(source, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`OptionItem$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }
    }
}
