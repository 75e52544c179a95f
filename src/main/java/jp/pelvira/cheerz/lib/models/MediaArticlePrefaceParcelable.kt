/*
 * Moves a MediaArticle.Preface across an Android Parcel as an identity int followed by its two
 * strings. write and read share an IdentityCollection, so a Preface instance seen twice is written
 * once and read back as one object. read fills a blank Preface from its private constructor by
 * injecting fields by name.
 */
package jp.pelvira.cheerz.lib.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `MediaArticle$Preface$$Parcelable`(private var preface: MediaArticle.Preface?) : Parcelable, ParcelWrapper<MediaArticle.Preface> {
    companion object {
        /**
         * Android rebuilds a standalone Preface wrapper through this, with a new identity session.
         */
        @JvmField val CREATOR: Parcelable.Creator<`MediaArticle$Preface$$Parcelable`> =
                object : Parcelable.Creator<`MediaArticle$Preface$$Parcelable`> {
                    override fun createFromParcel(source: Parcel): `MediaArticle$Preface$$Parcelable` =
                            `MediaArticle$Preface$$Parcelable`(read(source, IdentityCollection()))
                    override fun newArray(size: Int): Array<`MediaArticle$Preface$$Parcelable`?> =
                            arrayOfNulls(size)
                }

        @JvmStatic
        fun write(input: MediaArticle.Preface?, outParcel: Parcel, flags: Int, identity: IdentityCollection) {
            // An instance already written in this session becomes only its id.
            val existingId = identity.getKey(input)
            if (existingId != -1) {
                outParcel.writeInt(existingId)
                return
            }

            val id = identity.put(input)
            outParcel.writeInt(id)
            // forApp is written before forArticle, the reverse of declaration order, and read
            // keeps the same sequence.
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Preface::class.java, input, "forApp"))
            outParcel.writeString(InjectionUtil.getField(String::class.java, MediaArticle.Preface::class.java, input, "forArticle"))
        }

        @JvmStatic
        fun read(inParcel: Parcel, identity: IdentityCollection): MediaArticle.Preface? {
            val existingId = inParcel.readInt()
            // The id either resolves to a Preface already read or starts a new one.
            if (identity.containsKey(existingId)) {
                if (identity.isReserved(existingId))
                    // A reserved id would mean returning a Preface that is still empty, so an
                    // exception is thrown.
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                return identity.get(existingId) as MediaArticle.Preface?
            }

            // Reserves and stores the empty instance before filling it.
            val newId = identity.reserve()
            val sup = InjectionUtil.callConstructor(MediaArticle.Preface::class.java, emptyArray<Class<out Any?>>(), emptyArray<Any?>())
            identity.put(newId, sup)
            val __forApp = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Preface::class.java, sup, "forApp", __forApp)
            val __forArticle = inParcel.readString()
            InjectionUtil.setField(MediaArticle.Preface::class.java, sup, "forArticle", __forArticle)
            // Registers the completed Preface under the parcel's id.
            identity.put(existingId, sup)
            return sup
        }
    }

    override fun describeContents() = 0

    /**
     * Returns the wrapped Preface, possibly null.
     */
    override fun getParcel() = preface

    override fun writeToParcel(out: Parcel, flags: Int) = write(preface, out, flags, IdentityCollection())
}
