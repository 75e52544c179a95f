/*
 * Moves a Poster.WebUrls, a set of eight string fields, into and out of an Android Parcel by
 * getting and setting each field by name through InjectionUtil. writeToParcel and CREATOR wrap the
 * static write and read, each with a new IdentityCollection, which records which instances were
 * already handled. write emits an id and then eight strings, and read must take them in the same
 * order: eventEntry, artistManage, approve, report, thanksMessage, community, supporter and
 * messageBox.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poster$WebUrls$$Parcelable`(private val webUrls: Poster.WebUrls) : Parcelable, ParcelWrapper<jp.pelvira.cheerz.lib.models.Poster.WebUrls> {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each top-level write gets its own identity collection, so ids are only meaningful inside
        // this one parcel.
        `Poster$WebUrls$$Parcelable`.write(webUrls, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so zero is reported.
        return 0
    }

    override fun getParcel(): Poster.WebUrls {
        return webUrls
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`Poster$WebUrls$$Parcelable`> = object : Parcelable.Creator<`Poster$WebUrls$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poster$WebUrls$$Parcelable` {
                return `Poster$WebUrls$$Parcelable`(`Poster$WebUrls$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Poster$WebUrls$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(webUrls: Poster.WebUrls, parcel: Parcel, flags: Int, identityMap: IdentityCollection) {
            val parcelableId = identityMap.getKey(webUrls)
            // A value other than -1 means this instance was already written in this graph, so only
            // its id is written and no strings follow.
            if (parcelableId != -1) {
                parcel.writeInt(parcelableId)
            } else {
                val id = identityMap.put(webUrls)
                parcel.writeInt(id)
                // Parcel.writeString accepts null and readString returns it, so an unset URL comes
                // back null rather than empty.
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "eventEntry"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "artistManage"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "approve"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "report"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "thanksMessage"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "community"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "supporter"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Poster.WebUrls::class.java, webUrls, "messageBox"))

            }

        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): Poster.WebUrls {
            // The leading id decides the path: a known id returns the stored instance, an unknown
            // one means eight strings follow.
            val parcelableId = parcel.readInt()
            val WebUrls: Any
            if (identityMap.containsKey(parcelableId)) {
                // A reserved id is an instance still being filled, so the read is aborted rather
                // than returning it half-built.
                if (identityMap.isReserved(parcelableId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                WebUrls = identityMap.get(parcelableId)
            } else {
                val id = identityMap.reserve()
                // This constructor is called directly, so Poster.WebUrls needs a no-argument
                // constructor reachable from this package.
                WebUrls = Poster.WebUrls()
                // The instance is registered under the reserved id before any field is read,
                // keeping any nested lookup consistent.
                identityMap.put(id, WebUrls)
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "eventEntry", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "artistManage", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "approve", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "report", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "thanksMessage", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "community", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "supporter", parcel.readString())
                InjectionUtil.setField(Poster.WebUrls::class.java, WebUrls, "messageBox", parcel.readString())

                // Also filed under the id taken from the parcel, so a repeated reference later in
                // the same stream maps to this object.
                identityMap.put(parcelableId, WebUrls)
            }

            return (WebUrls as Poster.WebUrls)
        }

    }

}
