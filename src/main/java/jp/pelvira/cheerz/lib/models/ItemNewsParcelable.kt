/*
 * Serializes an Item.News, an id and two strings, to a Parcel and back, using an int key first and
 * then the fields, but only on first sight of an instance. CREATOR and writeToParcel begin with an
 * empty IdentityCollection. The static read and write accept one, so a caller can share references
 * across several objects.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$News$$Parcelable`(private val news: Item.News) : Parcelable, ParcelWrapper<Item.News> {
    override fun getParcel(): Item.News {
        return news
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(news, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Item$News$$Parcelable`> = object : Parcelable.Creator<`Item$News$$Parcelable`> {

            override fun createFromParcel(parcel: android.os.Parcel): `Item$News$$Parcelable` {
                return `Item$News$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`Item$News$$Parcelable`?> {
                return arrayOfNulls(i)
            }

        }

        @JvmStatic
        fun read(parcel: android.os.Parcel, identityCollection: IdentityCollection): Item.News {
            val news: Item.News
            val id: Int = parcel.readInt()
            // A seen id returns the earlier instance. A reserved one means its read has not
            // completed, which is reported as an instance loop.
            if (identityCollection.containsKey(id)) {
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                news = identityCollection.get<Item.News>(id)
            } else {
                val reservedId: Int = identityCollection.reserve()
                // Built through a no-argument constructor found by reflection; its values arrive
                // afterwards by direct field assignment.
                news = InjectionUtil.callConstructor(Item.News::class.java, emptyArray<Class<*>>(), emptyArray<Any>())
                identityCollection.put(reservedId, news)
                // Fields are read as newsId, title, url, the order write uses; either string may
                // come back null if null was written.
                InjectionUtil.setField(Item.News::class.java, news, "newsId", parcel.readLong())
                InjectionUtil.setField(Item.News::class.java, news, "title", parcel.readString())
                InjectionUtil.setField(Item.News::class.java, news, "url", parcel.readString())
                identityCollection.put(id, news)
            }
            return news
        }

        @JvmStatic
        fun write(news: Item.News, parcel: android.os.Parcel, flags: Int, identityCollection: IdentityCollection) {
            // A key other than -1 means this News was already written to this parcel, so only the
            // key goes out and read resolves it to the same object.
            val key: Int = identityCollection.getKey(news)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(identityCollection.put(news))
                parcel.writeLong(InjectionUtil.getField(Long::class.javaPrimitiveType, Item.News::class.java, news, "newsId") as Long)
                parcel.writeString(InjectionUtil.getField(String::class.java, Item.News::class.java, news, "title") as String?)
                parcel.writeString(InjectionUtil.getField(String::class.java, Item.News::class.java, news, "url") as String?)
            }
        }
    }
}
