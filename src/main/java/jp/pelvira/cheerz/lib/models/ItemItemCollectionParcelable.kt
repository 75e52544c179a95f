/*
 * Writes an Item.ItemCollection, an index plus a list of Item, into a Parcel and reads it back.
 * Every list element is passed to the Item wrapper's write or read together with the same
 * IdentityCollection. The list is length-prefixed: -1 stands for a null list, and otherwise the
 * count is followed by that many Item records. Each Item record can carry nested objects of its
 * own, so read has to consume exactly what write produced, in the same order, or every later
 * element is misread. The Parcelable class starts a fresh identity map for each top-level call,
 * while the static methods accept one from an enclosing writer.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$ItemCollection$$Parcelable`(private val itemCollection: Item.ItemCollection?) : Parcelable, ParcelWrapper<Item.ItemCollection> {

    override fun getParcel() = itemCollection

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(itemCollection, dest, flags, IdentityCollection())
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`Item$ItemCollection$$Parcelable`> = object : Parcelable.Creator<`Item$ItemCollection$$Parcelable`> {

            override fun createFromParcel(source: Parcel) = `Item$ItemCollection$$Parcelable`(read(source, IdentityCollection()))

            override fun newArray(size: Int) = arrayOfNulls<`Item$ItemCollection$$Parcelable`>(size)
        }

        @JvmStatic
        fun write(itemCollection: Item.ItemCollection?, dest: Parcel, flags: Int, identity: IdentityCollection) {
            // An instance already written is referenced by its identity key only
            val parcelableId = identity.getKey(itemCollection)

            // -1 from getKey means this collection is new to the identity map; any other key is
            // written alone.
            if (parcelableId != -1) {
                dest.writeInt(parcelableId)
            } else {
                val newKey = identity.put(itemCollection)
                dest.writeInt(newKey)
                dest.writeInt(InjectionUtil.getField(Int::class.java, Item.ItemCollection::class.java, itemCollection, "index"))
                // A null list is written as size -1, which keeps it distinct from an empty list,
                // written as 0 with no elements.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<Item>>(), Item.ItemCollection::class.java, itemCollection, "items") == null) {
                    dest.writeInt(-1)

                } else {
                    // Example: a list of three items writes 3 and then three Item records, and
                    // each record may be just a key if that Item was already written.
                    dest.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<Item>>(), Item.ItemCollection::class.java, itemCollection, "items").size)
                    val iterator = InjectionUtil.getField(InjectionUtil.GenericType<List<Item>>(), Item.ItemCollection::class.java, itemCollection, "items").iterator()

                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        // Passing the caller's identity map down means an Item that appears
                        // elsewhere in the same parcel is written in full only once.
                        `Item$$Parcelable`.write(item, dest, flags, identity)
                    }
                }
            }
        }

        @JvmStatic
        fun read(source: Parcel, identity: IdentityCollection): Item.ItemCollection? {
            val parcelableId = source.readInt()
            val itemCollection: Item.ItemCollection?
            val reservedKey: Int
            val itemArrayListCollection: ArrayList<Item?>?
            if (identity.containsKey(parcelableId)) {
                // A key that is known but still reserved is rejected as an instance loop.
                if (identity.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                itemCollection = identity.get(parcelableId) as Item.ItemCollection?
            } else {
                reservedKey = identity.reserve()
                // The collection is registered before its items are read, so its entry already
                // exists while the nested Item records are parsed.
                itemCollection = Item.ItemCollection()
                identity.put(reservedKey, itemCollection)
                InjectionUtil.setField(Item.ItemCollection::class.java, itemCollection, "index", source.readInt())
                val itemArrayListCollectionSize = source.readInt()

                // Any negative size restores a null list, not only -1.
                if (itemArrayListCollectionSize < 0) {
                    itemArrayListCollection = null
                } else {
                    // A size of 0 produces an empty list rather than null, mirroring what write
                    // emitted.
                    itemArrayListCollection = ArrayList(itemArrayListCollectionSize)

                    for (index in 0 until itemArrayListCollectionSize) {
                        itemArrayListCollection.add(`Item$$Parcelable`.read(source, identity))
                    }
                }

                InjectionUtil.setField(Item.ItemCollection::class.java, itemCollection, "items", itemArrayListCollection)
                // The parcel's key is bound to the collection only after all its items have been
                // read.
                identity.put(parcelableId, itemCollection)
            }
            return itemCollection
        }
    }
}
