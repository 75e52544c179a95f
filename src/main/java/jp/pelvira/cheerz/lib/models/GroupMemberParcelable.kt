/*
 * Writes Group.Member into an Android Parcel and rebuilds it using Parceler's identity-tracking
 * scheme. writeToParcel and CREATOR each start a fresh IdentityCollection, while write and read
 * are static so the Group wrapper can call them with its own shared collection. Fields are reached
 * by reflection through InjectionUtil, and read must consume values in exactly the order write
 * produces them.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Group$Member$$Parcelable`(private val member: Group.Member) : Parcelable, ParcelWrapper<Group.Member> {

    override fun writeToParcel(dest: Parcel, flags: Int) = Companion.write(member, dest, flags, IdentityCollection())

    override fun getParcel(): Group.Member = member

    override fun describeContents(): Int = 0


    companion object {

        @JvmStatic
        fun write(input: Group.Member, dest: Parcel, flags: Int, identity: IdentityCollection) {

            // A key other than -1 means this exact instance was already written under the same
            // identity collection. Only its handle int goes out, so for a list [m, m] the second
            // entry costs a single int.
            val existingHandle = identity.getKey(input)
            if (existingHandle != -1) {
                dest.writeInt(existingHandle)
                return
            }

            // put assigns the next handle, which is written before the fields so read can tell a
            // new record from a back-reference.
            dest.writeInt(identity.put(input))
            // The order nameRuby, imageUrl, name, posterId must match read; swapping any two lines
            // on one side shifts every later value.
            dest.writeString (InjectionUtil.getField(String::class.java, Group.Member::class.java, input, "nameRuby"))
            dest.writeString (InjectionUtil.getField(String::class.java, Group.Member::class.java, input, "imageUrl"))
            dest.writeString (InjectionUtil.getField(String::class.java, Group.Member::class.java, input, "name"))
            dest.writeLong (InjectionUtil.getField(java.lang.Long.TYPE, Group.Member::class.java, input, "posterId") as Long)
        }

        @JvmStatic
        fun read(parcel: Parcel, identity: IdentityCollection): Group.Member {

            val handle = parcel.readInt()
            if (identity.containsKey(handle)) {
                // A handle that is known but still reserved belongs to an instance whose
                // construction has not finished, so it refers back to itself and reading cannot go
                // on.
                if (identity.isReserved(handle)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                // This is a back-reference, so the Member already built is returned and shared
                // instances stay shared.
                return identity.get(handle) as Group.Member
            }

            // Reserving a slot before construction is what lets the reserved-handle check above
            // detect a loop.
            val identityHandle = identity.reserve()
            // Builds an empty Member through the private no-arg constructor, then overwrites its
            // val fields by reflection.
            val member = InjectionUtil.callConstructor(Group.Member::class.java, emptyArray<Class<*>>(), emptyArray<Any>())
            identity.put(identityHandle, member)
            InjectionUtil.setField (Group.Member::class.java, member, "nameRuby", parcel.readString())
            InjectionUtil.setField (Group.Member::class.java, member, "imageUrl", parcel.readString())
            InjectionUtil.setField (Group.Member::class.java, member, "name", parcel.readString())
            InjectionUtil.setField (Group.Member::class.java, member, "posterId", parcel.readLong())
            // Registers the finished instance under the handle read from the parcel, so later
            // back-references can find it.
            identity.put(handle, member)
            return member
        }

        /**
         * Android looks up this static field to rebuild the wrapper. Each createFromParcel call
         * uses a new identity collection, matching writeToParcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<`Group$Member$$Parcelable`> = object: Parcelable.Creator<`Group$Member$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Group$Member$$Parcelable` {
                return `Group$Member$$Parcelable`(read(parcel, IdentityCollection()))
            }
            override fun newArray(size: Int): Array<`Group$Member$$Parcelable`?> {
                return Array<`Group$Member$$Parcelable`?>(size, {i -> null})
            }
        }
    }
}
