/*
 * Lets an EcItem travel through an Android Parcel, reading its fields reflectively on write and
 * setting them reflectively on read after building the item through its no-argument constructor.
 * Shared IdentityCollection handling matches the ContentCategory wrapper: each record starts with
 * an instance key, and a key already seen stands for the earlier instance. Strings go through
 * writeString and readString, which carry null themselves, while nullable numbers get a marker int
 * first. read must follow write's field order exactly: postedTime, description, categoryName,
 * isPurchased, ecItemId, alert, webUrl, name, width, comment, mainImageUrl, categoryId, notice,
 * status, height.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Wraps a possibly null EcItem, and getParcel returns that same reference.
 */
class `EcItem$$Parcelable`(private val ecItem: EcItem?) : Parcelable, ParcelWrapper<EcItem> {
    override fun getParcel(): EcItem? {
        return ecItem
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        `EcItem$$Parcelable`.write(ecItem, out, flags, IdentityCollection())
    }

    companion object {
        // Nullable numbers are written as a -1 marker for null, or 1 followed by the value
        @JvmStatic
        fun write(item: EcItem?, out: Parcel, flags: Int, collection: IdentityCollection) {
            // -1 means this item has not been written in this stream yet; otherwise only its
            // existing key is written.
            val identity = collection.getKey(item)
            if (identity != -1) {
                out.writeInt(identity)
            } else {
                // The new key precedes the fields so read can register the item under the same
                // key.
                out.writeInt(collection.put(item))
                // A null postedTime becomes a single -1 int, while a value such as 1500 becomes
                // the int 1 followed by the long 1500, so the reader knows whether a long follows.
                if (InjectionUtil.getField(Long::class.javaObjectType, EcItem::class.java, item, "postedTime") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeLong(InjectionUtil.getField(Long::class.javaObjectType, EcItem::class.java, item, "postedTime"))
                }

                // Strings need no marker because Parcel.writeString records null on its own.
                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "description"))
                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "categoryName"))
                // isPurchased is an Int, so after the 1 marker its value is written with writeInt
                // rather than writeLong.
                if (InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "isPurchased") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "isPurchased"))
                }

                if (InjectionUtil.getField(Long::class.javaObjectType, EcItem::class.java, item, "ecItemId") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeLong(InjectionUtil.getField(Long::class.javaObjectType, EcItem::class.java, item, "ecItemId"))
                }

                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "alert"))
                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "webUrl"))
                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "name"))
                // A width of 640 writes 1 then 640, while a null width writes only -1, one int
                // shorter.
                if (InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "width") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "width"))
                }

                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "comment"))
                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "mainImageUrl"))
                if (InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "categoryId") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "categoryId"))
                }

                out.writeString(InjectionUtil.getField(String::class.java, EcItem::class.java, item, "notice"))
                if (InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "status") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "status"))
                }

                if (InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "height") == null) {
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt(InjectionUtil.getField(Int::class.javaObjectType, EcItem::class.java, item, "height"))
                }

            }
        }

        @JvmStatic
        fun read(`in`: Parcel, collection: IdentityCollection): EcItem? {
            // The first int is the instance key written by write.
            val identity = `in`.readInt()
            if (collection.containsKey(identity)) {
                // A reserved key belongs to an item still being filled in, which indicates a
                // reference loop.
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return collection.get(identity) as EcItem?
                }
            } else {
                // Reserving before reading any field lets a self reference during reading be
                // detected by the reserved check above.
                val reservation = collection.reserve()
                // Built with its defaults, and every field is overwritten below, including back to
                // null where the stream says so.
                val item: EcItem = EcItem()
                collection.put(reservation, item)
                // Any negative marker means null, and a non-negative marker means a long follows;
                // the write side only ever emits -1 or 1.
                val postedTimeFlag = `in`.readInt()
                val postedTime: Long?
                if (postedTimeFlag < 0) {
                    postedTime = null
                } else {
                    postedTime = `in`.readLong()
                }

                // Sets the backing field by reflection, since a val has no setter and the
                // constructor has already run.
                InjectionUtil.setField(EcItem::class.java, item, "postedTime", postedTime)
                val description = `in`.readString()
                InjectionUtil.setField(EcItem::class.java, item, "description", description)
                val categoryName = `in`.readString()
                InjectionUtil.setField(EcItem::class.java, item, "categoryName", categoryName)
                val purchasedFlag = `in`.readInt()
                val isPurchased: Int?
                if (purchasedFlag < 0) {
                    isPurchased = null
                } else {
                    isPurchased = `in`.readInt()
                }

                InjectionUtil.setField(EcItem::class.java, item, "isPurchased", isPurchased)
                val ecItemIdFlag = `in`.readInt()
                val ecItemId: Long?
                if (ecItemIdFlag < 0) {
                    ecItemId = null
                } else {
                    ecItemId = `in`.readLong()
                }

                InjectionUtil.setField(EcItem::class.java, item, "ecItemId", ecItemId)
                // Strings are read straight into their fields in the order write emitted them.
                InjectionUtil.setField(EcItem::class.java, item, "alert", `in`.readString())
                InjectionUtil.setField(EcItem::class.java, item, "webUrl", `in`.readString())
                InjectionUtil.setField(EcItem::class.java, item, "name", `in`.readString())
                val widthFlag = `in`.readInt()
                val width: Int?
                if (widthFlag < 0) {
                    width = null
                } else {
                    width = `in`.readInt()
                }

                InjectionUtil.setField(EcItem::class.java, item, "width", width)
                InjectionUtil.setField(EcItem::class.java, item, "comment", `in`.readString())
                InjectionUtil.setField(EcItem::class.java, item, "mainImageUrl", `in`.readString())
                val categoryIdFlag = `in`.readInt()
                val categoryId: Int?
                if (categoryIdFlag < 0) {
                    categoryId = null
                } else {
                    categoryId = `in`.readInt()
                }

                InjectionUtil.setField(EcItem::class.java, item, "categoryId", categoryId)
                InjectionUtil.setField(EcItem::class.java, item, "notice", `in`.readString())
                val statusFlag = `in`.readInt()
                val status: Int?
                if (statusFlag < 0) {
                    status = null
                } else {
                    status = `in`.readInt()
                }

                InjectionUtil.setField(EcItem::class.java, item, "status", status)
                // height is the last field, so nothing follows its value in the item's record.
                val heightFlag = `in`.readInt()
                val height: Int?
                if (heightFlag < 0) {
                    height = null
                } else {
                    height = `in`.readInt()
                }

                InjectionUtil.setField(EcItem::class.java, item, "height", height)
                // Registers the finished item under the stream's key so later references to that
                // key return this instance.
                collection.put(identity, item)
                return item
            }
        }

        /**
         * Each parcel is read with a fresh IdentityCollection, so keys from one parcel never
         * resolve in another.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<`EcItem$$Parcelable`> = object : Parcelable.Creator<`EcItem$$Parcelable`> {
            override fun createFromParcel(`in`: Parcel): `EcItem$$Parcelable` {
                // read may return a back-referenced item instead of a newly built one, and the
                // wrapper holds whichever it gets.
                return `EcItem$$Parcelable`(`EcItem$$Parcelable`.read(`in`, IdentityCollection()))
            }

            // newArray only allocates, and its slots start null.
            override fun newArray(size: Int): Array<`EcItem$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }
    }
}
