/*
 * Moves a Category through an Android Parcel using Parceler's IdentityCollection to track
 * instances. write emits an identity key first. If the same Category was already written in this
 * pass, only its key is written; otherwise the five fields follow. read mirrors this: a known key
 * returns the earlier instance, while a new key builds a Category through its no-argument
 * constructor and sets each field by reflection. Fields must be read in exactly the order they are
 * written, so any change to either method has to be made to both.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Category$$Parcelable`(private var category: Category) : Parcelable, ParcelWrapper<Category> {

    override fun describeContents() = 0

    /**
     * A fresh IdentityCollection per call means deduplication only spans this one write.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = write(category, dest, flags, IdentityCollection())

    override fun getParcel() = category

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Category$$Parcelable`> = object : Parcelable.Creator<`Category$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel) = `Category$$Parcelable`(read(parcel, IdentityCollection()))
            override fun newArray(size: Int) = arrayOfNulls<`Category$$Parcelable`>(size)
        }

        @JvmStatic
        fun write(category: Category, output: Parcel, flags: Int, identity: IdentityCollection) {
            // A result of -1 means this instance has not been written yet in this pass.
            val existingKey = identity.getKey(category)
            if (existingKey != -1) {
                output.writeInt(existingKey)
                return
            }
            // The new key goes first, so the reader can register the instance under the same
            // number.
            output.writeInt(identity.put(category))
            // The flag is stored as 1 or 0; read treats only 1 as true.
            output.writeInt(if (InjectionUtil.getField(Boolean::class.java, Category::class.java, category, "isLimited") as Boolean) 1 else 0)
            output.writeString(InjectionUtil.getField(String::class.java, Category::class.java, category, "name"))
            output.writeLong(InjectionUtil.getField(Long::class.java, Category::class.java, category, "startTime") as Long)
            output.writeLong(InjectionUtil.getField(Long::class.java, Category::class.java, category, "endTime") as Long)
            output.writeLong(InjectionUtil.getField(Long::class.java, Category::class.java, category, "categoryId") as Long)
        }

        @JvmStatic
        fun read(input: Parcel, identity: IdentityCollection): Category {
            val category: Category
            val key = input.readInt()
            // For example, if the same Category is written twice, the first read builds it under
            // key k, and the second read finds k and returns that same object.
            if (identity.containsKey(key)) {
                // A key that is still reserved belongs to an instance whose read has not finished,
                // so returning it would hand back a half-built object.
                if (identity.isReserved(key)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                category = identity.get(key)
                return category
            }
            // The reservation is taken before construction, so any nested read of this key hits
            // the reserved check above.
            val reservation = identity.reserve()
            category = InjectionUtil.callConstructor(Category::class.java, arrayOf<Class<*>>(), arrayOf<Any>())
            identity.put(reservation, category)
            //read the proxy data and then use it construct the instance
            val __isLimited: Boolean = input.readInt() == 1
            InjectionUtil.setField(Category::class.java, category, "isLimited", __isLimited)
            val __name: String? = input.readString()
            InjectionUtil.setField(Category::class.java, category, "name", __name)
            val __startTime: Long = input.readLong()
            InjectionUtil.setField(Category::class.java, category, "startTime", __startTime)
            val __endTime: Long = input.readLong()
            InjectionUtil.setField(Category::class.java, category, "endTime", __endTime)
            val __categoryId: Long = input.readLong()
            InjectionUtil.setField(Category::class.java, category, "categoryId", __categoryId)
            // The finished instance is stored under the key taken from the stream, which is what
            // later references to it use.
            identity.put(key, category)
            return category
        }
    }
}
