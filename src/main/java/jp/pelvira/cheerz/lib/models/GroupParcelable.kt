/*
 * Writes a Group into an Android Parcel and rebuilds it, member list included, using the same
 * handle scheme as the Member wrapper. A single IdentityCollection is passed down to each member's
 * write and read. As a result, a Member instance repeated within one Group is written once and
 * restored as one shared object. Fields are read and set by reflection, in an order that both
 * sides must keep identical.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcel wrapper for [Group]
 */
class `Group$$Parcelable`(private val group: Group) : Parcelable, ParcelWrapper<Group> {

    override fun writeToParcel(dest: Parcel, flags: Int) = Companion.write(group, dest, flags, IdentityCollection())

    override fun getParcel(): Group = group

    override fun describeContents(): Int = 0

    companion object {

        @JvmStatic
        fun write(input: Group, dest: Parcel, flags: Int, identity: IdentityCollection) {

            // As with Member, an instance already in identity is written as its handle alone.
            val existingHandle = identity.getKey(input)
            if (existingHandle != -1) {
                dest.writeInt(existingHandle)
                return
            }

            dest.writeInt(identity.put(input))
            // The wire layout is nameRuby, groupId, imageUrl, members, name, officialUrl, and read
            // follows it field by field.
            dest.writeString (InjectionUtil.getField(String::class.java, Group::class.java, input, "nameRuby"))
            dest.writeLong (InjectionUtil.getField(java.lang.Long.TYPE, Group::class.java, input, "groupId") as Long)
            dest.writeString (InjectionUtil.getField(String::class.java, Group::class.java, input, "imageUrl"))
            // A null list is encoded as size -1, which read turns back into null. An empty list is
            // written as size 0 with no entries after it.
            if (InjectionUtil.getField(InjectionUtil.GenericType<java.util.ArrayList<Group.Member>>(), Group::class.java, input, "members") == null) {
                dest.writeInt(-1)
            } else {
                dest.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<java.util.ArrayList<Group.Member>>(), Group::class.java, input, "members").size)
                for (member in InjectionUtil.getField(InjectionUtil.GenericType<java.util.ArrayList<Group.Member>>(), Group::class.java, input, "members")) {
                    // Passing the shared identity makes a repeated Member instance in this list a
                    // handle-only entry.
                    `Group$Member$$Parcelable`.write(member, dest, flags, identity)
                }
            }
            dest.writeString (InjectionUtil.getField(String::class.java, Group::class.java, input, "name"))
            dest.writeString (InjectionUtil.getField(String::class.java, Group::class.java, input, "officialUrl"))

        }

        @JvmStatic
        fun read(parcel: Parcel, identity: org.parceler.IdentityCollection): Group {

            val handle = parcel.readInt()
            if (identity.containsKey(handle)) {
                if (identity.isReserved(handle)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identity.get(handle) as Group
            }

            // The slot is reserved and filled with the unfinished Group before any field is read.
            // A nested record that points back to it then hits the reserved-handle check.
            val identityHandle = identity.reserve()
            val group = InjectionUtil.callConstructor(Group::class.java, emptyArray<Class<*>>(), emptyArray<Any>())
            identity.put(identityHandle, group)
            InjectionUtil.setField (Group::class.java, group, "nameRuby", parcel.readString())
            InjectionUtil.setField (Group::class.java, group, "groupId", parcel.readLong())
            InjectionUtil.setField (Group::class.java, group, "imageUrl", parcel.readString())
            var members = null as java.util.ArrayList<Group.Member>?
            val members_size = parcel.readInt()
            // Any negative size, not only -1, yields a null list.
            if (members_size < 0) {
                members = null
            } else {
                // Capacity is preset to the stored count. For size 3 the loop runs i = 0..2 and
                // reads three Member records, each either a full record or a back-reference.
                members = java.util.ArrayList<Group.Member>(members_size)
                for (i in 0..members_size - 1) {
                    members.add(`Group$Member$$Parcelable`.read(parcel, identity))
                }
            }
            InjectionUtil.setField (Group::class.java, group, "members", members)
            InjectionUtil.setField (Group::class.java, group, "name", parcel.readString())
            InjectionUtil.setField (Group::class.java, group, "officialUrl", parcel.readString())
            // Registers the finished Group under the handle read from the parcel.
            identity.put(handle, group)
            return group
        }

        /**
         * Each createFromParcel starts from a new identity collection, matching writeToParcel, so
         * handles never carry over between parcels.
         */
        @JvmField val CREATOR: android.os.Parcelable.Creator<`Group$$Parcelable`> = object: android.os.Parcelable.Creator<`Group$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Group$$Parcelable` {
                return `Group$$Parcelable`(read(parcel, IdentityCollection()))
            }
            override fun newArray(size: Int): Array<`Group$$Parcelable`?> {
                return Array<`Group$$Parcelable`?>(size, {i -> null})
            }
        }
    }

}
