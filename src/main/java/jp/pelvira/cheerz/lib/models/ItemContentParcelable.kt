/*
 * Serializes Item.Content into a Parcel and back through Parceler helpers that get and set its
 * fields by name, so the names here must match the class. write and read walk one fixed order:
 * identity key, duration, width, comment, sort, type name, url, storageId, thumbnailUrl, height.
 * Changing a field on one side without the other shifts every later value. Because Item nests this
 * record in its own parcel, the misread would spill into Item's remaining fields too. The shared
 * IdentityCollection lets one content instance that is written several times come back as a single
 * object.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Item$Content$$Parcelable`(private val content: Item.Content?) : Parcelable, ParcelWrapper<Item.Content> {

    override fun getParcel() = content

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(content, dest, flags, IdentityCollection())
    }

    /**
     * 0 declares that the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`Item$Content$$Parcelable`> = object : Parcelable.Creator<`Item$Content$$Parcelable`> {
            override fun createFromParcel(source: Parcel): `Item$Content$$Parcelable` {
                return `Item$Content$$Parcelable`(read(source, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Item$Content$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(content: Item.Content?, dest: Parcel, flags: Int, identity: IdentityCollection) {
            // An instance already written is referenced by its identity key only
            val parcelableId = identity.getKey(content)
            // getKey returns -1 for an instance not yet written with this identity map; any other
            // value is written alone, with no fields after it.
            if (parcelableId != -1) {
                dest.writeInt(parcelableId)
            } else {
                val newKey = identity.put(content)
                // The key goes first so that read can choose between a back reference and a full
                // record before it touches any field.
                dest.writeInt(newKey)
                // Ints and longs are fetched as primitive types and written unboxed; the string
                // fields may be null, which the Parcel string methods carry through.
                dest.writeInt(InjectionUtil.getField(Int::class.java, Item.Content::class.java, content, "duration"))
                dest.writeInt(InjectionUtil.getField(Int::class.java, Item.Content::class.java, content, "width"))
                dest.writeString(InjectionUtil.getField(String::class.java, Item.Content::class.java, content, "comment"))
                dest.writeLong(InjectionUtil.getField(Long::class.java, Item.Content::class.java, content, "sort"))
                val `$type` = InjectionUtil.getField(Item.Type::class.java, Item.Content::class.java, content, "type")
                // type travels as its constant name, and a null type becomes a null string.
                dest.writeString(`$type`?.name)
                dest.writeString(InjectionUtil.getField(String::class.java, Item.Content::class.java, content, "url"))
                dest.writeLong(InjectionUtil.getField(Long::class.java, Item.Content::class.java, content, "storageId"))
                dest.writeString(InjectionUtil.getField(String::class.java, Item.Content::class.java, content, "thumbnailUrl"))
                dest.writeInt(InjectionUtil.getField(Int::class.java, Item.Content::class.java, content, "height"))
            }
        }

        @JvmStatic
        fun read(source: Parcel, identity: IdentityCollection): Item.Content? {
            val `$parcelableId` = source.readInt()
            val content: Item.Content?
            if (identity.containsKey(`$parcelableId`)) {
                // A key that is known but still reserved is treated as an instance loop and aborts
                // the read.
                if (identity.isReserved(`$parcelableId`)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                // For a known, finished key no further values are read, because write put nothing
                // after a repeated key.
                content = identity.get(`$parcelableId`) as Item.Content?
            } else {
                val reservedKey = identity.reserve()
                // callConstructor with empty parameter-type and argument arrays invokes the
                // no-argument constructor by reflection.
                content = InjectionUtil.callConstructor<Item.Content>(Item.Content::class.java, emptyArray(), emptyArray())
                // The instance is stored under the reserved key as soon as it exists, before any
                // field is read. The order of the reads below must mirror write exactly.
                identity.put(reservedKey, content)
                InjectionUtil.setField(Item.Content::class.java, content, "duration", source.readInt())
                InjectionUtil.setField(Item.Content::class.java, content, "width", source.readInt())
                InjectionUtil.setField(Item.Content::class.java, content, "comment", source.readString())
                InjectionUtil.setField(Item.Content::class.java, content, "sort", source.readLong())
                val `$type` = source.readString()
                // A name that matches no Item.Type constant makes Enum.valueOf throw
                // IllegalArgumentException.
                InjectionUtil.setField(Item.Content::class.java, content, "type", if (`$type` != null) java.lang.Enum.valueOf(Item.Type::class.java, `$type`) else null)
                InjectionUtil.setField(Item.Content::class.java, content, "url", source.readString())
                InjectionUtil.setField(Item.Content::class.java, content, "storageId", source.readLong())
                InjectionUtil.setField(Item.Content::class.java, content, "thumbnailUrl", source.readString())
                InjectionUtil.setField(Item.Content::class.java, content, "height", source.readInt())
                // Binding the parcel's key to the finished content lets later back references in
                // the same parcel resolve to this object.
                identity.put(`$parcelableId`, content)
            }

            return content
        }
    }
}
