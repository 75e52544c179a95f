/*
 * Writes an Item.Ad into an Android Parcel and rebuilds it from one, using Parceler's
 * IdentityCollection so that an instance seen before in the same parcel is written as a key only.
 * The wrapper class gives its ad to the static write with a fresh identity map, and CREATOR gives
 * a fresh map to read. Other wrappers call write and read directly with their own shared map. read
 * must consume values in the exact order write produced them: key, adId, type name, url.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$Ad$$Parcelable`(private val ad: Item.Ad?) : Parcelable, ParcelWrapper<Item.Ad> {


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`Item$Ad$$Parcelable`> = object : Parcelable.Creator<`Item$Ad$$Parcelable`> {
            // Each top-level read starts from an empty identity map, so only keys written into
            // this same parcel can resolve.
            override fun createFromParcel(source: Parcel) = `Item$Ad$$Parcelable`(read(source, IdentityCollection()))
            override fun newArray(size: Int) = arrayOfNulls<`Item$Ad$$Parcelable`>(size)
        }
        @JvmStatic
        fun write(ad: Item.Ad?, dest: Parcel, flags: Int, identity: IdentityCollection) {

            // An instance already written is referenced by its identity key only
            val parcelableId = identity.getKey(ad)
            if (parcelableId != -1) {
                dest.writeInt(parcelableId)
            } else {
                // put registers the ad and returns its new key. The key is written ahead of the
                // fields so that read can tell a full record from a back reference.
                val newKey = identity.put(ad)
                dest.writeInt(newKey)
                dest.writeLong(InjectionUtil.getField(Long::class.java, Item.Ad::class.java, ad, "adId"))
                val `$type` = InjectionUtil.getField(Item.AdType::class.java, Item.Ad::class.java, ad, "type")
                // The enum goes out as its constant name, or as a null string when type is unset;
                // read turns a null string back into null.
                dest.writeString(`$type`?.name)
                dest.writeString(InjectionUtil.getField(String::class.java, Item.Ad::class.java, ad, "url"))
                return
            }
        }
        @JvmStatic
        fun read(source: Parcel, identity: IdentityCollection): Item.Ad? {
            val `$parcelableId` = source.readInt()
            val reservedKey: Int
            val ad: Item.Ad?
            if (identity.containsKey(`$parcelableId`)) {
                if (identity.isReserved(`$parcelableId`)) {
                    // A key that is known but still reserved is treated as an instance loop, and
                    // reading stops with this exception.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    ad = identity.get(`$parcelableId`) as Item.Ad?
                }
            } else {
                // The new ad is stored under a reserved key before its fields are read, and stored
                // again under the parcel's key once complete.
                reservedKey = identity.reserve()
                ad = Item.Ad()
                identity.put(reservedKey, ad)
                InjectionUtil.setField(Item.Ad::class.java, ad, "adId", source.readLong())
                val type = source.readString()
                InjectionUtil.setField(Item.Ad::class.java, ad, "type", if (type != null)
                    java.lang.Enum.valueOf(Item.AdType::class.java, type)
                else
                    null)
                InjectionUtil.setField(Item.Ad::class.java, ad, "url", source.readString())
                identity.put(`$parcelableId`, ad)
            }
            return ad
        }
    }

    override fun getParcel() = ad

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each call starts a new identity map, so instance sharing only spans a single
        // writeToParcel call.
        write(ad, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }
}
